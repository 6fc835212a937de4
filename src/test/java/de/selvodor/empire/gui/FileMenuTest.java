package de.selvodor.empire.gui;

import static de.selvodor.empire.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.selvodor.empire.logic.GameProperties;
import de.selvodor.empire.logic.PlayerType;
import de.selvodor.tools.BorderMode;
import de.selvodor.tools.MathUtil;
import de.selvodor.tools.gui.JIconComboBox;
import de.selvodor.tools.gui.JInfoDialog;
import de.selvodor.tools.gui.JSliderWithTextFieldPanel;

/** Jobs of the File menu, through the window as Empire.main creates it. Quit is tried by hand only. */
class FileMenuTest {

	private static final PlayerType HUMAN = PlayerType.DEFAULT;
	private static final PlayerType NONE = PlayerType.NONE;

	@TempDir
	static Path dir;

	@Test
	void tutorialStartsThroughTheWizard() {
		startNewGame(true);
		assertTrue(window().isGameRunning());
		assertEquals("Tutorial", window().getGameFacadeProxy().getGameProperties().getName());
	}

	@Test
	void finishIsRefusedWithItsMessageWhenNoPlayerIsHuman() {
		NewGameSelectionWizard wizard = openPropertiesPage();
		onEdt(() -> setPlayers(wizard, PlayerType.COMPUTER_SIMPLE, PlayerType.COMPUTER_SIMPLE, NONE, NONE, NONE, NONE));
		click(wizard, text("Button.Finish"));
		JInfoDialog message = waitForMessage("GameProperties.Players.Exception.NoHuman.Title.Text");
		assertEquals(window().getMessages().getString("GameProperties.Players.Exception.NoHuman.Message.Text"),
				onEdt(() -> find(message, JTextArea.class).getText()));
		close(message, "Button.Ok");
		assertTrue(wizard.isShowing());
		assertEquals(NewGameSelectionPanelGameProps.ID, onEdt(() -> wizard.getCurrentPanelId().getPanelId()));
		click(wizard, text("Button.Cancel"));
		waitForClosed(NewGameSelectionWizard.class);
		assertFalse(window().isGameRunning());
	}

	@Test
	void wizardCreatesTheWorldOfTheChosenPropertiesOrTellsWhyNot() throws Exception {
		// Six players on a small all-land map: with seed 2 the six cities are never all coastal or all inland.
		NewGameSelectionWizard wizard = openPropertiesPage();
		onEdt(() -> setWorld(wizard, 20, 20, 0, 100, 100));
		onEdt(() -> setPlayers(wizard, HUMAN, HUMAN, HUMAN, HUMAN, HUMAN, HUMAN));
		Field random = MathUtil.class.getDeclaredField("RANDOM");
		random.setAccessible(true);
		((Random) random.get(null)).setSeed(2);
		click(wizard, text("Button.Finish"));
		close(waitForMessage("GamePropertiesWindow.UnableToCreateWorld.Title"), "Button.Ok");
		assertFalse(window().isGameRunning());

		startFullGame(40, 30, "Wizard game", "Alice");
		GameProperties created = window().getGameFacadeProxy().getGameProperties();
		assertEquals(40, created.getSize(0));
		assertEquals(30, created.getSize(1));
		assertEquals("Wizard game", created.getName());
		assertEquals("Alice", created.getPlayers()[0].getName());
		assertTrue(created.getPlayers()[1].isHumanPlayer());
		assertFalse(created.getPlayers()[2].isPlayer());
	}

	@Test
	void saveAddsTheExtensionAndAsksBeforeOverwriting() throws Exception {
		startTutorial();
		File file = dir.resolve("saved.svg").toFile();
		click(window(), text("Action.SaveGame"));
		choose(dir.resolve("saved").toFile());
		waitUntil(() -> file.length() > 0, "the saved game");

		Files.writeString(file.toPath(), "old");
		click(window(), text("Action.SaveGame"));
		choose(file);
		closeWith(EmpireMainWindow.FileOverwriteSafetyQuestionDialog.class, "Button.Cancel");
		assertEquals("old", Files.readString(file.toPath()));

		click(window(), text("Action.SaveGame"));
		choose(file);
		closeWith(EmpireMainWindow.FileOverwriteSafetyQuestionDialog.class, "Button.Ok");
		waitUntil(() -> file.length() > 3, "the overwritten game");
	}

	@Test
	void loadedGameContinuesWhereItWasSaved() {
		startTutorial();
		GameFacadeProxy game = window().getGameFacadeProxy();
		int turn = game.getTurn();
		int player = game.getCurrentPlayerId();
		long started = game.getGameProperties().getTimestamp();
		File file = dir.resolve("loaded.svg").toFile();
		click(window(), text("Action.SaveGame"));
		choose(file);
		waitUntil(() -> file.length() > 0, "the saved game");
		exitGame();

		click(window(), text("Action.LoadGame"));
		choose(file);
		waitUntil(window()::isGameRunning, "the loaded game");
		closeWith(PlayerGetReadyDialog.class, "Button.Ok");
		assertEquals(started, game.getGameProperties().getTimestamp());
		assertEquals(turn, game.getTurn());
		assertEquals(player, game.getCurrentPlayerId());
		assertEquals(player, onEdt(window()::getCurrentPlayerId));
	}

	@Test
	void resignAsksThenThePlayerLeavesAndTheTurnEnds() {
		startFullGame(20, 20, "Resign", "Quitter");
		GameFacadeProxy game = window().getGameFacadeProxy();
		click(window(), text("Action.ResignPlayer"));
		closeWith(SafetyQuestionDialog.class, "Button.Cancel");
		assertTrue(game.isPlayerAlive(0));

		click(window(), text("Action.ResignPlayer"));
		closeWith(SafetyQuestionDialog.class, "Button.Ok");
		closeWith(GameEndedForPlayerDialog.class, "Button.Ok");
		waitUntil(() -> 1 == game.getCurrentPlayerId(), "the next player's turn");
		assertFalse(game.isPlayerAlive(0));
		assertTrue(window().isGameRunning());
	}

	@Test
	void exitGameAsksThenReturnsToTheTitle() {
		startTutorial();
		click(window(), text("Action.ExitGame"));
		closeWith(SafetyQuestionDialog.class, "Button.Cancel");
		assertTrue(window().isGameRunning());
		exitGame();
		assertEquals(15, onEdt(window()::getCurrentPlayerId));
		assertTrue(onEdt(() -> button(text("Action.NewGame")).isEnabled()));
		assertFalse(onEdt(() -> button(text("Action.SaveGame")).isEnabled()));
	}

	@Test
	void languageIsKeptPerPlayersViewApartFromTheTitle() {
		startFullGame(20, 20, "Languages", "Anna");
		EmpireMainWindow w = window();
		GameFacadeProxy game = w.getGameFacadeProxy();
		try {
			click(w, Locale.GERMAN.getDisplayName(Locale.GERMAN));
			waitUntil(() -> Locale.GERMAN.equals(w.getMessages().getCurrentLocale()), "German");
			assertNotNull(onEdt(() -> button(text("Action.NewGame"))), "the German menu item");
			assertEquals(1, game.getGameViewProperties(0).getLocaleIndex());
			assertEquals(0, game.getGameViewProperties(1).getLocaleIndex());
			exitGame();
			assertEquals(Locale.ENGLISH, w.getMessages().getCurrentLocale(), "the title keeps its own language");
		} finally {
			click(w, Locale.ENGLISH.getDisplayName(Locale.ENGLISH));
			waitUntil(() -> Locale.ENGLISH.equals(w.getMessages().getCurrentLocale()), "English");
		}
	}

	@Test
	void lookAndFeelMenuSwitchesTheWindow() {
		String original = UIManager.getLookAndFeel().getName();
		try {
			click(window(), "Nimbus");
			waitUntil(() -> onEdt(() -> window().getJMenuBar().getUI().getClass().getName().contains("Synth")), "Nimbus");
			assertEquals("Nimbus", UIManager.getLookAndFeel().getName());
		} finally {
			click(window(), original);
			waitUntil(() -> original.equals(UIManager.getLookAndFeel().getName()), original);
		}
	}

	@Test
	void soundCheckBoxSwitchesSoundOnAndOff() {
		EmpireMainWindow w = window();
		AbstractButton item = onEdt(() -> button(text("Action.SoundOnOff")));
		assertTrue(item instanceof JCheckBoxMenuItem);
		assertFalse(w.isSoundOn(), "silent=true starts without sound");
		click(w, text("Action.SoundOnOff"));
		waitUntil(w::isSoundOn, "sound on");
		assertTrue(onEdt(item::isSelected));
		click(w, text("Action.SoundOnOff"));
		waitUntil(() -> !w.isSoundOn(), "sound off");
		assertFalse(onEdt(item::isSelected));
	}

	/** Every test starts and ends in the title state with no dialog open. */
	@BeforeEach
	@AfterEach
	void toTitle() {
		if (window().isGameRunning()) {
			exitGame();
		}
		waitUntil(() -> !dismissedGreetings(), "the greetings to close");
	}

	/** Exit game with OK; the game may still greet a player meanwhile (the exit then waits for that). */
	private static void exitGame() {
		click(window(), text("Action.ExitGame"));
		closeWith(SafetyQuestionDialog.class, "Button.Ok");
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

	private static void startTutorial() {
		startNewGame(true);
		closeWith(PlayerGetReadyDialog.class, "Button.Ok");
	}

	/** File / New game, full game, Next: the wizard on its properties page. */
	private static NewGameSelectionWizard openPropertiesPage() {
		click(window(), text("Action.NewGame"));
		NewGameSelectionWizard wizard = waitForWindow(NewGameSelectionWizard.class);
		assertFalse(onEdt(() -> findButton(wizard, text("Button.Next")).isEnabled()), "Next before a game type");
		click(wizard, text("GameProperties.FullGame"));
		click(wizard, text("Button.Next"));
		waitUntil(() -> NewGameSelectionPanelGameProps.ID.equals(onEdt(() -> wizard.getCurrentPanelId().getPanelId())), "the properties page");
		return wizard;
	}

	/** A full game of two humans on a width x height map, named as given; the get-ready dialog is closed. */
	private static void startFullGame(int width, int height, String name, String firstPlayer) {
		NewGameSelectionWizard wizard = openPropertiesPage();
		onEdt(() -> {
			setWorld(wizard, width, height, 10, 30, 70);
			setPlayers(wizard, HUMAN, HUMAN, NONE, NONE, NONE, NONE);
			find(wizard, JFormattedTextField.class).setText(name);
			find(wizard, JTable.class).setValueAt(firstPlayer, 0, 5);
		});
		click(wizard, text("Button.Finish"));
		waitForClosed(NewGameSelectionWizard.class);
		waitUntil(window()::isGameRunning, "the game to run");
		closeWith(PlayerGetReadyDialog.class, "Button.Ok");
	}

	/** The world part of the properties page, as the user sets sliders and combo boxes. */
	private static void setWorld(NewGameSelectionWizard wizard, int width, int height, int cities, int land, int continent) {
		List<JSliderWithTextFieldPanel> sliders = findAll(wizard, JSliderWithTextFieldPanel.class);
		int[] values = { width, height, cities, land, continent };
		for (int i = 0; i < values.length; i++) {
			sliders.get(i).setValue(values[i]);
		}
		List<JIconComboBox> combos = findAll(wizard, JIconComboBox.class);
		combos.get(0).setSelectedIndex(0); // rules: beginner
		combos.get(1).setSelectedIndex(0); // topology: squares, 8 directions
		combos.get(2).setSelectedIndex(BorderMode.ALL.ordinal());
	}

	private static void setPlayers(NewGameSelectionWizard wizard, PlayerType... types) {
		JTable table = find(wizard, JTable.class);
		for (int row = 0; row < types.length; row++) {
			table.setValueAt(types[row], row, 1);
		}
	}

	/** Picks the file in the file chooser the program shows, as the user's approve does. */
	private static void choose(File file) {
		waitUntil(() -> null != onEdt(FileMenuTest::fileChooser), "the file chooser");
		onEdt(() -> {
			JFileChooser chooser = fileChooser();
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		waitUntil(() -> null == onEdt(FileMenuTest::fileChooser), "the file chooser to close");
	}

	private static JFileChooser fileChooser() {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing() && null != find(w, JFileChooser.class)) {
				return find(w, JFileChooser.class);
			}
		}
		return null;
	}

	/** Waits for the message box whose title is the bundle's value of the key. */
	private static JInfoDialog waitForMessage(String titleKey) {
		String title = window().getMessages().getString(titleKey);
		waitUntil(() -> null != message(title), title);
		return message(title);
	}

	private static JInfoDialog message(String title) {
		for (Window w : Window.getWindows()) {
			if (w instanceof JInfoDialog && w.isShowing() && title.equals(((JInfoDialog) w).getTitle())) {
				return (JInfoDialog) w;
			}
		}
		return null;
	}

	private static void close(Window dialog, String key) {
		click(dialog, text(key));
		waitUntil(() -> !dialog.isShowing(), key);
	}

	private static AbstractButton button(String text) {
		return findButton(window().getJMenuBar(), text);
	}
}
