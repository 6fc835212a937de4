package de.selvodor.empire.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import de.selvodor.empire.logic.PlayerType;
import de.selvodor.empire.logic.RulesComplexity;
import de.selvodor.tools.BorderMode;
import de.selvodor.tools.TopologyMode;
import de.selvodor.tools.gui.JIconComboBox;
import de.selvodor.tools.gui.JSliderWithTextFieldPanel;

/**
 * Test helper: starts the game once per test JVM the way Empire.main does (sound off) and drives its window and
 * modal dialogs from the test thread.
 */
public final class WindowFixture {

	private static final long TIMEOUT_MS = 20000;

	private static EmpireMainWindow window;

	/** The saved games in the working directory before the tests; finished turns add autosaves there. */
	private static final List<File> SAVED_GAMES = savedGames();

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

	/** Ends a running game with Exit game and OK and closes the greetings: the title state with no dialog open. */
	public static void toTitle() {
		if (window().isGameRunning()) {
			click(window(), text("Action.ExitGame"));
			closeWith(SafetyQuestionDialog.class, "Button.Ok");
		}
		// the game may still greet a player meanwhile (the exit then waits for that)
		waitUntil(() -> !dismissedGreetings() && !window().isGameRunning(), "the title state");
	}

	/** Presses OK on a showing get-ready or game-ended dialog; true when there was one. */
	private static boolean dismissedGreetings() {
		for (Class<? extends Window> type : List.of(GameEndedForPlayerDialog.class, PlayerGetReadyDialog.class)) {
			Window dialog = findShowing(type);
			if (null != dialog) {
				click(dialog, text("Button.Ok"));
				return true;
			}
		}
		return false;
	}

	/** Starts the tutorial through File / New game and closes its get-ready dialog. */
	public static void startTutorial() {
		EmpireMainWindow w = window();
		click(w, text("Action.NewGame"));
		NewGameSelectionWizard wizard = waitForWindow(NewGameSelectionWizard.class);
		click(wizard, text("GameProperties.Tutorial"));
		click(wizard, text("Button.Finish"));
		waitForClosed(NewGameSelectionWizard.class);
		waitUntil(w::isGameRunning, "the game to run");
		closeWith(PlayerGetReadyDialog.class, "Button.Ok");
	}

	/** File / New game, full game, Next: the wizard on its properties page. */
	public static NewGameSelectionWizard openPropertiesPage() {
		click(window(), text("Action.NewGame"));
		NewGameSelectionWizard wizard = waitForWindow(NewGameSelectionWizard.class);
		if (onEdt(() -> findButton(wizard, text("Button.Next")).isEnabled())) {
			throw new AssertionError("Next before a game type");
		}
		click(wizard, text("GameProperties.FullGame"));
		click(wizard, text("Button.Next"));
		waitUntil(() -> NewGameSelectionPanelGameProps.ID.equals(onEdt(() -> wizard.getCurrentPanelId().getPanelId())), "the properties page");
		return wizard;
	}

	/**
	 * A quick-start full game of two humans with the rules and topology on a width x height map without neutral
	 * cities, named as given; the get-ready dialog is closed.
	 */
	public static void startFullGame(int width, int height, RulesComplexity rules, TopologyMode topology, String name,
			String firstPlayer) {
		NewGameSelectionWizard wizard = openPropertiesPage();
		onEdt(() -> {
			setWorld(wizard, width, height, 30, 70, rules, topology);
			setPlayers(wizard, PlayerType.DEFAULT, PlayerType.DEFAULT, PlayerType.NONE, PlayerType.NONE, PlayerType.NONE, PlayerType.NONE);
			find(wizard, JFormattedTextField.class).setText(name);
			find(wizard, JTable.class).setValueAt(firstPlayer, 0, 5);
		});
		click(wizard, text("Button.Finish"));
		waitForClosed(NewGameSelectionWizard.class);
		waitUntil(window()::isGameRunning, "the game to run");
		closeWith(PlayerGetReadyDialog.class, "Button.Ok");
	}

	/**
	 * The world part of the properties page, as the user sets sliders, combo boxes and the quick start: no neutral
	 * cities.
	 */
	public static void setWorld(NewGameSelectionWizard wizard, int width, int height, int land, int continent,
			RulesComplexity rules, TopologyMode topology) {
		List<JSliderWithTextFieldPanel> sliders = findAll(wizard, JSliderWithTextFieldPanel.class);
		int[] values = { width, height, 0, land, continent };
		for (int i = 0; i < values.length; i++) {
			sliders.get(i).setValue(values[i]);
		}
		List<JIconComboBox> combos = findAll(wizard, JIconComboBox.class);
		combos.get(0).setSelectedIndex(rules.ordinal());
		combos.get(1).setSelectedIndex(Arrays.asList(EmpireMainWindow.TOPOLOGY_MODES).indexOf(topology));
		combos.get(2).setSelectedIndex(BorderMode.ALL.ordinal());
		find(wizard, JCheckBox.class).setSelected(true);
	}

	public static void setPlayers(NewGameSelectionWizard wizard, PlayerType... types) {
		JTable table = find(wizard, JTable.class);
		for (int row = 0; row < types.length; row++) {
			table.setValueAt(types[row], row, 1);
		}
	}

	/** A key pressed on the main window, as the keyboard gives it; it is handled on the event thread later. */
	public static void pressKey(int keyCode) {
		EmpireMainWindow w = window();
		later(() -> w.dispatchEvent(new KeyEvent(w, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyCode,
				KeyEvent.CHAR_UNDEFINED)));
	}

	/** Removes the autosaves that the tests' games wrote into the working directory. */
	public static void removeAutosaves() {
		for (File file : savedGames()) {
			if (!SAVED_GAMES.contains(file) && !file.delete()) {
				throw new AssertionError("Cannot remove " + file);
			}
		}
	}

	private static List<File> savedGames() {
		return Arrays.asList(new File(System.getProperty("user.dir")).listFiles((dir, name) -> name.endsWith(".svg")));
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
