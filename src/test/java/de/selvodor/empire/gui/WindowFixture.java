package de.selvodor.empire.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

/**
 * Test helper: starts the game once per test JVM the way Empire.main does (sound off) and drives its window and
 * modal dialogs from the test thread.
 */
public final class WindowFixture {

	private static final long TIMEOUT_MS = 20000;

	private static EmpireMainWindow window;

	private WindowFixture() {
	}

	/** The main window of the running program, started on first use. */
	public static synchronized EmpireMainWindow window() {
		if (null == window) {
			Empire.main(new String[] { "silent=true" });
			waitUntil(() -> null != findShowing(EmpireMainWindow.class), "main window");
			window = findShowing(EmpireMainWindow.class);
		}
		return window;
	}

	/** Runs on the event thread and waits for it. */
	public static <T> T onEdt(Callable<T> callable) {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					result.set(callable.call());
				} catch (Exception e) {
					failure.set(e);
				}
			});
		} catch (InterruptedException | InvocationTargetException e) {
			throw new IllegalStateException(e);
		}
		if (null != failure.get()) {
			throw new IllegalStateException(failure.get());
		}
		return result.get();
	}

	public static void onEdt(Runnable runnable) {
		onEdt(() -> {
			runnable.run();
			return null;
		});
	}

	/** Runs on the event thread without waiting: for whatever opens a modal dialog. */
	public static void later(Runnable runnable) {
		SwingUtilities.invokeLater(runnable);
	}

	public static void waitUntil(BooleanSupplier condition, String what) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + what);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** A showing window of the given type, or null; looked up on the event thread, which built it. */
	public static <T extends Window> T findShowing(Class<T> type) {
		return onEdt(() -> {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing()) {
					return type.cast(w);
				}
			}
			return null;
		});
	}

	/** Waits until a window of the given type shows, and returns it. */
	public static <T extends Window> T waitForWindow(Class<T> type) {
		waitUntil(() -> null != findShowing(type), type.getSimpleName());
		return findShowing(type);
	}

	/** Waits until no window of the given type shows. */
	public static void waitForClosed(Class<? extends Window> type) {
		waitUntil(() -> null == findShowing(type), type.getSimpleName() + " to close");
	}

	/** The first button below the container whose text is the given one, or null. */
	public static AbstractButton findButton(Container container, String text) {
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton && isLabel(((AbstractButton) c).getText(), text)) {
				return (AbstractButton) c;
			}
			AbstractButton b = null;
			if (c instanceof JMenu) {
				b = findButton(((JMenu) c).getPopupMenu(), text);
			} else if (c instanceof Container) {
				b = findButton((Container) c, text);
			}
			if (null != b) {
				return b;
			}
		}
		return null;
	}

	/** A label matches with or without the dots that mark an action opening a dialog. */
	private static boolean isLabel(String label, String text) {
		return text.equals(label) || (text + "...").equals(label);
	}

	/** Every component of the given type below the container. */
	public static <T> List<T> findAll(Container container, Class<T> type) {
		List<T> result = new ArrayList<>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				result.add(type.cast(c));
			}
			if (c instanceof Container) {
				result.addAll(findAll((Container) c, type));
			}
		}
		return result;
	}

	/** The first component of the given type below the container, or null. */
	public static <T> T find(Container container, Class<T> type) {
		List<T> all = findAll(container, type);
		return all.isEmpty() ? null : all.get(0);
	}

	/** Clicks a button of the window by its text, without waiting for what the click opens. */
	public static void click(Window w, String text) {
		AbstractButton button = onEdt(() -> findButton(w, text));
		if (null == button) {
			throw new AssertionError("No button '" + text + "' in " + w.getClass().getSimpleName());
		}
		later(button::doClick);
	}

	/** The text of a bundle key in the window's current language. */
	public static String text(String key) {
		return window().getMessages().getText(key);
	}

	/** Starts a new game through File / New game: the tutorial, or a full game with the wizard's defaults. */
	public static void startNewGame(boolean tutorial) {
		EmpireMainWindow w = window();
		click(w, text("Action.NewGame"));
		NewGameSelectionWizard wizard = waitForWindow(NewGameSelectionWizard.class);
		if (tutorial) {
			click(wizard, text("GameProperties.Tutorial"));
		} else {
			click(wizard, text("GameProperties.FullGame"));
			click(wizard, text("Button.Next"));
		}
		click(wizard, text("Button.Finish"));
		waitForClosed(NewGameSelectionWizard.class);
		waitUntil(w::isGameRunning, "the game to run");
	}

	/** Closes every showing dialog of the given type with its button of the given text key. */
	public static void closeWith(Class<? extends Window> type, String key) {
		Window w = waitForWindow(type);
		click(w, text(key));
		waitForClosed(type);
	}

	/** All frames, for tests that need the owner. */
	public static Frame[] frames() {
		return Frame.getFrames();
	}
}
