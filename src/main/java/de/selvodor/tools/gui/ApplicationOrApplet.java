package de.selvodor.tools.gui;

import de.selvodor.tools.ApplicationEnvironment;
import de.selvodor.tools.Messages;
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
 * main window shown on the event thread). Arguments are name=value. Parameters: language (the starting language,
 * e.g. "de"), silent (no sound unless "false"), debug (registered by the subclass with addParameter(getParamDebug())).
 */
public abstract class ApplicationOrApplet implements ApplicationEnvironment {

	private static final Logger logger = Logger.getLogger(ApplicationOrApplet.class);

	private final Map<String, Parameter> parameters = new LinkedHashMap<String, Parameter>();
	private final Parameter paramDebug = new Parameter("debug");

	private Messages messages = null;

	protected ApplicationOrApplet() {
		addParameter(new Parameter("language"));
		addParameter(new Parameter("silent"));
	}

	// ------------------------------------------------------------------------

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

	/** Sets the values of the registered parameters from name=value arguments. */
	void parseArguments(String[] args) {
		for (String arg : args) {
			int eq = arg.indexOf('=');
			Parameter p = eq < 0 ? null : parameters.get(key(arg.substring(0, eq)));
			if (null != p) {
				p.setValue(arg.substring(eq + 1));
				logger.info("Parameter " + p);
			}
		}
	}

	// ------------------------------------------------------------------------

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

	/** Class-path folder of the application's resources, e.g. "de/selvodor/empire/resources". */
	protected abstract String getPathToResources();

	/** Creates the application's messages; called once, by getMessages(). */
	protected abstract Messages createMessages();

	/**
	 * The application's messages, created on first use (after the arguments were read, so that the language
	 * parameter counts).
	 */
	public synchronized Messages getMessages() {
		if (null == messages) {
			messages = createMessages();
		}
		return messages;
	}

	/** Creates the main window; null when that failed. Called on the event thread. */
	protected abstract Frame createFrame();

	// ------------------------------------------------------------------------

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
		app.getMessages();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				Frame frame = null;
				try {
					frame = app.createFrame();
				} catch (RuntimeException e) {
					logger.log(Logger.FATAL, "Creating the main window failed", e, true);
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
				// At least 3/4 of the screen (at most 1024 x 768) unless the window needs more. The packed window is
				// disposed first: without a window manager, its first reply from the window system may set it back
				// to the packed size when it comes after the new size. Shown again, it is made anew in the new size.
				frame.dispose();
				Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
				frame.setSize(Math.max(frame.getWidth(), Math.min(1024, screen.width * 3 / 4)),
						Math.max(frame.getHeight(), Math.min(768, screen.height * 3 / 4)));
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
			}
		});
	}
}
