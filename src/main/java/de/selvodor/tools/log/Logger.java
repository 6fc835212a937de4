package de.selvodor.tools.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small named logger writing one line per message to System.err; levels are ints
 * (0 OFF, 1 FATAL, 2 ERROR, 3 WARN, 4 INFO, 5 DEBUG, 6 TRACE).
 */
public class Logger {

	public static final int OFF = 0;
	public static final int FATAL = 1;
	public static final int ERROR = 2;
	public static final int WARN = 3;
	public static final int INFO = 4;
	public static final int DEBUG = 5;
	public static final int TRACE = 6;

	private static final String[] LEVEL_NAMES = { "OFF", "FATAL", "ERROR", "WARN", "INFO", "DEBUG", "TRACE" };

	/** The level a new logger starts with. */
	private static final int DEFAULT_LEVEL = WARN;

	/** All loggers by name, so that every caller asking for a name shares one instance. */
	private static final Map<String, Logger> LOGGERS = new ConcurrentHashMap<>();

	private final String name;
	private volatile int level = DEFAULT_LEVEL;
	private volatile boolean showStack;
	private volatile boolean showThread;

	private Logger(String name) {
		this.name = name;
	}

	/**
	 * @return the logger named after the class's fully qualified name
	 */
	public static Logger getLogger(Class<?> clazz) {
		return getLogger(null == clazz ? "null" : clazz.getName());
	}

	/**
	 * @return the logger of this name; the same instance for the same name
	 */
	public static Logger getLogger(String name) {
		String key = null == name ? "null" : name;
		return LOGGERS.computeIfAbsent(key, Logger::new);
	}

	/**
	 * Sets the highest level that is still printed (0 turns the logger off, 6 prints everything).
	 */
	public void setLogLevel(int level) {
		this.level = level;
	}

	/**
	 * When set, every printed message is followed by the stack of the logging call (or by the
	 * stack trace of the throwable passed with the message).
	 */
	public void setToShowStack(boolean showStack) {
		this.showStack = showStack;
	}

	/**
	 * When set, every printed line names the thread that logged it.
	 */
	public void setToShowThread(boolean showThread) {
		this.showThread = showThread;
	}

	/**
	 * @return true when a message of this level would be printed
	 */
	public boolean isEnabledFor(int level) {
		return level > OFF && level <= this.level;
	}

	public void log(int level, String message) {
		log(level, message, null, false);
	}

	/**
	 * Prints the message if its level is enabled; a throwable is appended to the line, and its
	 * stack trace is printed as well when withStackTrace is set (or the logger shows stacks).
	 */
	public void log(int level, String message, Throwable t, boolean withStackTrace) {
		if (!isEnabledFor(level)) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(levelName(level)).append(' ').append(name);
		if (showThread) {
			sb.append(" [").append(Thread.currentThread().getName()).append(']');
		}
		sb.append(": ").append(message);
		if (null != t) {
			sb.append(": ").append(t);
		}
		sb.append(System.lineSeparator());
		if (null != t) {
			if (withStackTrace || showStack) {
				sb.append(stackTraceOf(t));
			}
		} else if (showStack) {
			sb.append(callerStack());
		}
		synchronized (System.err) {
			System.err.print(sb);
			System.err.flush();
		}
	}

	public void fatal(String message) {
		log(FATAL, message, null, false);
	}

	public void fatal(String message, Throwable t) {
		log(FATAL, message, t, false);
	}

	public void error(String message) {
		log(ERROR, message, null, false);
	}

	public void error(String message, Throwable t) {
		log(ERROR, message, t, false);
	}

	/**
	 * Logs at ERROR level and always prints the throwable's stack trace.
	 */
	public void errorWithStackTrace(String message, Throwable t) {
		log(ERROR, message, t, true);
	}

	public void warn(String message) {
		log(WARN, message, null, false);
	}

	public void warn(String message, Throwable t) {
		log(WARN, message, t, false);
	}

	public void info(String message) {
		log(INFO, message, null, false);
	}

	public void debug(String message) {
		log(DEBUG, message, null, false);
	}

	public void trace(String message) {
		log(TRACE, message, null, false);
	}

	@Override
	public String toString() {
		return "Logger[" + name + ", level " + levelName(level) + "]";
	}

	private static String levelName(int level) {
		if (level >= 0 && level < LEVEL_NAMES.length) {
			return LEVEL_NAMES[level];
		}
		return "L" + level;
	}

	private static String stackTraceOf(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	/** The stack of the code that called the logger, without the logger's own frames. */
	private static String callerStack() {
		StackTraceElement[] frames = new Throwable().getStackTrace();
		StringBuilder sb = new StringBuilder();
		boolean inLogger = true;
		for (StackTraceElement frame : frames) {
			if (inLogger && Logger.class.getName().equals(frame.getClassName())) {
				continue;
			}
			inLogger = false;
			sb.append("\tat ").append(frame).append(System.lineSeparator());
		}
		return sb.toString();
	}
}
