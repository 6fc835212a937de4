package de.selvodor.tools.gui;

import de.selvodor.tools.ApplicationEnvironment;
import de.selvodor.tools.Messages;
import de.selvodor.tools.ResourceFinder;
import de.selvodor.tools.log.Logger;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Base of an application: its parameters (from the command line), messages and resources, and the start of its main
 * window.
 * <p>
 * Start: applicationPreCreate() (look and feel, logging), then applicationPostCreate(app, args) (parameters, messages,
 * main window shown on the event thread). Arguments are name=value or --name=value (a bare name gives the value
 * "true"). Parameters: language (the starting language, e.g. "de"), silent (no sound unless "false"), debug (given by
 * the subclass with addParameter(getParamDebug()); a value 0..6 is the log level of the shell's loggers, any other
 * value DEBUG).
 */
public abstract class ApplicationOrApplet implements ApplicationEnvironment {

	private static final Logger logger = Logger.getLogger(ApplicationOrApplet.class);

	/** Log level of the "debug" parameter when its value is no level. */
	private static final int DEBUG_LEVEL = 5;

	private final Map<String, Parameter> parameters = new LinkedHashMap<String, Parameter>();
	private final Parameter paramDebug = new Parameter("debug");

	private Messages messages = null;
	private ResourceFinder resources = null;

	protected ApplicationOrApplet() {
		addParameter(new Parameter("language"));
		addParameter(new Parameter("silent"));
	}

	/* ---------------------------------------------------------------- parameters */

	/** Registers a parameter; one of the same name is replaced. */
	public void addParameter(Parameter p) {
		if (null != p) {
			parameters.put(key(p.getName()), p);
		}
	}

	/** The parameter "debug"; it is registered by the subclass that wants it (addParameter). */
	public Parameter getParamDebug() {
		return paramDebug;
	}

	/**
	 * @return the registered parameter, or (for a name never registered) a parameter that is not given
	 */
	@Override
	public Parameter findParameter(String name) {
		Parameter p = parameters.get(key(name));
		return null != p ? p : new Parameter(name);
	}

	private static String key(String name) {
		return null == name ? "" : name.toLowerCase(Locale.ROOT);
	}

	/** Sets the values of the registered parameters from name=value or --name=value arguments. */
	void parseArguments(String[] args) {
		if (null == args) {
			return;
		}
		for (String arg : args) {
			if (null == arg || arg.trim().isEmpty()) {
				continue;
			}
			String a = arg.trim();
			while (a.startsWith("-")) {
				a = a.substring(1);
			}
			int eq = a.indexOf('=');
			String name = eq < 0 ? a : a.substring(0, eq).trim();
			String value = eq < 0 ? "true" : a.substring(eq + 1).trim();
			Parameter p = parameters.get(key(name));
			if (null == p) {
				logger.warn("Unknown parameter \"" + arg + "\" ignored; known: " + parameters.values());
			} else {
				p.setValue(value);
				logger.info("Parameter " + p);
			}
		}
	}

	/** The log level asked for by the "debug" parameter, or -1 when it is not given. */
	int getDebugLogLevel() {
		String value = findParameter("debug").getValue();
		if (null == value) {
			return -1;
		}
		try {
			int level = Integer.parseInt(value.trim());
			if (0 <= level && level <= 6) {
				return level;
			}
		} catch (NumberFormatException e) {
			// any other value: the default debug level
		}
		return DEBUG_LEVEL;
	}

	/* ---------------------------------------------------------------- environment */

	/** An application may always be exited. */
	@Override
	public boolean isExitable() {
		return true;
	}

	/** True when the parameter "silent" is given with a value other than "false". */
	@Override
	public boolean isSilent() {
		String value = findParameter("silent").getValue();
		return null != value && !"false".equalsIgnoreCase(value.trim());
	}

	/** The resources in the folder getPathToResources(). */
	@Override
	public ResourceFinder resources() {
		if (null == resources) {
			resources = new ResourceFinder(getPathToResources());
		}
		return resources;
	}

	/** Class-path folder of the application's resources, e.g. "de/selvodor/empire/resources". */
	protected abstract String getPathToResources();

	/** Creates the application's messages; called once, by getMessages(). */
	protected abstract Messages createMessages();

	/**
	 * The application's messages, created on first use (after the arguments were read, so that the language
	 * parameter counts). Extra member: the main window gets its messages from here.
	 */
	public synchronized Messages getMessages() {
		if (null == messages) {
			messages = createMessages();
		}
		return messages;
	}

	/** Creates the main window; null when that failed. Called on the event thread. */
	protected abstract Frame createFrame();

	/* ---------------------------------------------------------------- start */

	/** To be called first in main: sets the look and feel and logs uncaught exceptions. */
	public static void applicationPreCreate() {
		try {
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		} catch (Exception e) {
			logger.warn("Unable to set the look and feel", e);
		}
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				logger.errorWithStackTrace("Uncaught exception in thread " + t.getName(), e);
			}
		});
	}

	/**
	 * Reads the arguments, creates the messages, then creates and shows the main window on the event thread. When no
	 * window can be created, the application exits (if exitable).
	 */
	public static void applicationPostCreate(final ApplicationOrApplet app, String[] args) {
		app.parseArguments(args);
		int debugLevel = app.getDebugLogLevel();
		if (0 <= debugLevel) {
			logger.setLogLevel(debugLevel);
		}
		app.getMessages();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				Frame frame = null;
				try {
					frame = app.createFrame();
				} catch (RuntimeException e) {
					logger.log(1, "Creating the main window failed", e, true);
				}
				if (null == frame) {
					logger.fatal("No main window; the application ends.");
					if (app.isExitable()) {
						System.exit(1);
					}
					return;
				}
				if (0 == frame.getWidth() || 0 == frame.getHeight()) {
					frame.pack();
				}
				// At least 3/4 of the screen (at most 1024 x 768) unless the window needs more.
				Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
				frame.setSize(Math.max(frame.getWidth(), Math.min(1024, screen.width * 3 / 4)),
						Math.max(frame.getHeight(), Math.min(768, screen.height * 3 / 4)));
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
			}
		});
	}
}
