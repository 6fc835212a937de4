/*
 * Drives the File menu of the main window: each test clicks items found by their bundle text,
 * answers the wizard, file choosers and dialogs that come up, then checks the game facade or the
 * files written. Clicks only post work to the event thread, so every outcome is awaited with
 * waitUntil and Swing state is read through onEdt. The window and the temporary directory are
 * shared by all tests; the hooks before and after each test bring the window back to the title.
 * The helpers find open dialogs by scanning Window.getWindows() for showing ones.
 */
package de.selvodor.empire.gui;

import static de.selvodor.empire.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.selvodor.empire.logic.GameProperties;
import de.selvodor.empire.logic.PlayerType;
import de.selvodor.empire.logic.RulesComplexity;
import de.selvodor.tools.MathUtil;
import de.selvodor.tools.TopologyMode;
import de.selvodor.tools.gui.JInfoDialog;

/** The File menu, through the window as Empire.main creates it. Quit is tried by hand only. */
class FileMenuTest {

	/**
	 * Short names for the player types passed to setPlayers, one per slot of the six.
	 */
	private static final PlayerType HUMAN = PlayerType.DEFAULT;
	private static final PlayerType NONE = PlayerType.NONE;

	/**
	 * Static, so JUnit makes one directory for the whole class; the files saved by different tests
	 * lie side by side in it.
	 */
	@TempDir
	static Path dir;

	@Test
	void finishIsRefusedWithItsMessageWhenNoPlayerIsHuman() {
		// The wizard is shown on its properties page, where the players are chosen.
		NewGameSelectionWizard wizard = openPropertiesPage();
		// Two computer players and four empty slots leave no slot human, and Finish is refused for
		// that.
		onEdt(() -> setPlayers(wizard, PlayerType.COMPUTER_SIMPLE, PlayerType.COMPUTER_SIMPLE, NONE, NONE, NONE, NONE));
		click(wizard, text("Button.Finish"));
		JInfoDialog message = waitForMessage("GameProperties.Players.Exception.NoHuman.Title.Text");
		// The message box shows the bundle's text for the same case, so title and body come from
		// the same key family.
		assertEquals(window().getMessages().getString("GameProperties.Players.Exception.NoHuman.Message.Text"),
				onEdt(() -> find(message, JTextArea.class).getText()));
		close(message, "Button.Ok");
		assertTrue(wizard.isShowing());
		// The refused Finish leaves the wizard on the properties page instead of moving on or
		// closing.
		assertEquals(NewGameSelectionPanelGameProps.ID, onEdt(() -> wizard.getCurrentPanelId().getPanelId()));
		click(wizard, text("Button.Cancel"));
		waitForClosed(NewGameSelectionWizard.class);
		// Cancel after the refusal must not have started a game.
		assertFalse(window().isGameRunning());
	}

	@Test
	void wizardCreatesTheWorldOfTheChosenProperties() throws Exception {
		// Six players on a small all-land map: with seed 2 the six cities are never all coastal or all inland, and
		// the players start in all of them.
		NewGameSelectionWizard wizard = openPropertiesPage();
		onEdt(() -> setWorld(wizard, 20, 20, 100, 100, RulesComplexity.BEGINNER, TopologyMode.SQUARE8));
		onEdt(() -> setPlayers(wizard, HUMAN, HUMAN, HUMAN, HUMAN, HUMAN, HUMAN));
		// The generator's private static Random is seeded by reflection before Finish, because
		// Finish is when the world is made; with any other seed the asserts on the cities may
		// fail.
		Field random = MathUtil.class.getDeclaredField("RANDOM");
		random.setAccessible(true);
		((Random) random.get(null)).setSeed(2);
		click(wizard, text("Button.Finish"));
		waitForClosed(NewGameSelectionWizard.class);
		waitUntil(window()::isGameRunning, "the game of six players");
		closeWith(PlayerGetReadyDialog.class, "Button.Ok");
		// Player ids 0 to 5 each start with exactly one city.
		for (int playerId = 0; playerId < 6; playerId++) {
			assertEquals(1, window().getGameFacadeProxy().getGameState().getMap().findCities(playerId).size());
		}
		// Back to the title before the second game.
		toTitle();

		// The second game goes through the whole wizard with a 40 by 30 map, a game name and the
		// first player's name.
		startFullGame(40, 30, RulesComplexity.BEGINNER, TopologyMode.SQUARE8, "Wizard game", "Alice");
		GameProperties created = window().getGameFacadeProxy().getGameProperties();
		// getSize(0) is the width and getSize(1) the height, as entered: 40 and 30.
		assertEquals(40, created.getSize(0));
		assertEquals(30, created.getSize(1));
		assertEquals("Wizard game", created.getName());
		assertEquals("Alice", created.getPlayers()[0].getName());
		// As startFullGame sets them up, slot 1 is another human and slot 2 holds no player.
		assertTrue(created.getPlayers()[1].isHumanPlayer());
		assertFalse(created.getPlayers()[2].isPlayer());
	}

	@Test
	void saveAddsTheExtensionAndAsksBeforeOverwriting() throws Exception {
		startTutorial();
		File file = dir.resolve("saved.svg").toFile();
		click(window(), text("Action.SaveGame"));
		choose(dir.resolve("saved").toFile());
		// Saving runs after the chooser closes, so the test waits for data; the name typed without
		// extension has been saved as saved.svg.
		waitUntil(() -> file.length() > 0, "the saved game");

		// Three bytes of text stand in for an older file; the overwrite question must come up for
		// it.
		Files.writeString(file.toPath(), "old");
		click(window(), text("Action.SaveGame"));
		choose(file);
		closeWith(EmpireMainWindow.FileOverwriteSafetyQuestionDialog.class, "Button.Cancel");
		// Cancel on the question leaves the old content untouched.
		assertEquals("old", Files.readString(file.toPath()));

		click(window(), text("Action.SaveGame"));
		choose(file);
		closeWith(EmpireMainWindow.FileOverwriteSafetyQuestionDialog.class, "Button.Ok");
		// More than the three bytes of "old" shows that a game was written over the file.
		waitUntil(() -> file.length() > 3, "the overwritten game");
	}

	@Test
	void loadedGameContinuesWhereItWasSaved() {
		startTutorial();
		// The proxy taken before saving is asked again after loading, so the test relies on the
		// window keeping the same GameFacadeProxy across games.
		GameFacadeProxy game = window().getGameFacadeProxy();
		int turn = game.getTurn();
		int player = game.getCurrentPlayerId();
		// The timestamp of the game properties survives save and load, so it tells the loaded game
		// apart from a new one.
		long started = game.getGameProperties().getTimestamp();
		File file = dir.resolve("loaded.svg").toFile();
		click(window(), text("Action.SaveGame"));
		choose(file);
		waitUntil(() -> file.length() > 0, "the saved game");
		toTitle();

		click(window(), text("Action.LoadGame"));
		choose(file);
		waitUntil(window()::isGameRunning, "the loaded game");
		closeWith(PlayerGetReadyDialog.class, "Button.Ok");
		assertEquals(started, game.getGameProperties().getTimestamp());
		assertEquals(turn, game.getTurn());
		assertEquals(player, game.getCurrentPlayerId());
		// The window's own idea of the current player agrees with the facade after loading.
		assertEquals(player, onEdt(window()::getCurrentPlayerId));
	}

	@Test
	void resignAsksThenThePlayerLeavesAndTheTurnEnds() {
		startFullGame(20, 20, RulesComplexity.BEGINNER, TopologyMode.SQUARE8, "Resign", "Quitter");
		GameFacadeProxy game = window().getGameFacadeProxy();
		click(window(), text("Action.ResignPlayer"));
		closeWith(SafetyQuestionDialog.class, "Button.Cancel");
		// Declining the question keeps player 0 in the game.
		assertTrue(game.isPlayerAlive(0));

		click(window(), text("Action.ResignPlayer"));
		closeWith(SafetyQuestionDialog.class, "Button.Ok");
		closeWith(GameEndedForPlayerDialog.class, "Button.Ok");
		// After resigning, player 0 is out, the turn passes to player 1 and the game goes on for
		// the others.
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
		toTitle();
		// At the title the window reports player id 15, New Game is enabled and Save Game is not.
		assertEquals(15, onEdt(window()::getCurrentPlayerId));
		assertTrue(onEdt(() -> button(text("Action.NewGame")).isEnabled()));
		assertFalse(onEdt(() -> button(text("Action.SaveGame")).isEnabled()));
	}

	@Test
	void lookAndFeelMenuSwitchesTheWindow() {
		JMenu menu = (JMenu) onEdt(() -> button(text("Menu.LookAndFeel")));
		List<JRadioButtonMenuItem> items = onEdt(() -> findAll(menu.getPopupMenu(), JRadioButtonMenuItem.class));
		// get() fails the test unless one item is selected and at least one other exists.
		JRadioButtonMenuItem original = items.stream().filter(JRadioButtonMenuItem::isSelected).findFirst().get();
		JRadioButtonMenuItem other = items.stream().filter(item -> !item.isSelected()).findFirst().get();
		Class<?> ui = onEdt(() -> window().getJMenuBar().getUI().getClass());
		try {
			// Swapping the look and feel changes the UI delegates of the menu bar; the class of
			// its UI object tells the old look from the new.
			later(other::doClick);
			waitUntil(() -> other.getText().equals(UIManager.getLookAndFeel().getName()), other.getText());
			assertNotEquals(ui, onEdt(() -> window().getJMenuBar().getUI().getClass()), "the window in the new look");
		} finally {
			// The first look is restored even when an assert fails, and the test waits until the
			// menu bar is back in it.
			later(original::doClick);
			waitUntil(() -> ui == onEdt(() -> window().getJMenuBar().getUI().getClass()), original.getText());
		}
	}

	@Test
	void soundCheckBoxSwitchesSoundOnAndOff() {
		EmpireMainWindow w = window();
		AbstractButton item = onEdt(() -> button(text("Action.SoundOnOff")));
		assertTrue(item instanceof JCheckBoxMenuItem);
		assertFalse(w.isSoundOn(), "silent=true starts without sound");
		// Each click toggles the check box, and the window's sound state follows once the action
		// has run.
		click(w, text("Action.SoundOnOff"));
		waitUntil(w::isSoundOn, "sound on");
		assertTrue(onEdt(item::isSelected));
		click(w, text("Action.SoundOnOff"));
		waitUntil(() -> !w.isSoundOn(), "sound off");
		assertFalse(onEdt(item::isSelected));
	}

	/** Every test starts and ends in the title state with no dialog open; the autosaves of its games go. */
	@BeforeEach
	@AfterEach
	void toTitleState() {
		toTitle();
		// Autosaves of the games played are deleted once toTitle has ended them.
		removeAutosaves();
	}

	/** Picks the file in the file chooser the program shows, as the user's approve does. */
	private static void choose(File file) {
		waitUntil(() -> null != onEdt(FileMenuTest::fileChooser), "the file chooser");
		// Selection and approval run in one event-thread task, so the chooser returns the file as
		// if the user had approved it.
		onEdt(() -> {
			JFileChooser chooser = fileChooser();
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		// Waiting for the chooser to close lets the next step see what the program did with the
		// choice.
		waitUntil(() -> null == onEdt(FileMenuTest::fileChooser), "the file chooser to close");
	}

	private static JFileChooser fileChooser() {
		for (Window w : Window.getWindows()) {
			// The first showing dialog that holds a JFileChooser is taken; null means none is
			// open.
			if (w instanceof JDialog && w.isShowing() && null != find(w, JFileChooser.class)) {
				return find(w, JFileChooser.class);
			}
		}
		return null;
	}

	/** Waits for the message box whose title is the bundle's value of the key. */
	private static JInfoDialog waitForMessage(String titleKey) {
		// The title is looked up in the window's bundle, so the test follows the language of the
		// messages.
		String title = window().getMessages().getString(titleKey);
		waitUntil(() -> null != message(title), title);
		return message(title);
	}

	private static JInfoDialog message(String title) {
		for (Window w : Window.getWindows()) {
			// Only a showing JInfoDialog with exactly this title matches.
			if (w instanceof JInfoDialog && w.isShowing() && title.equals(((JInfoDialog) w).getTitle())) {
				return (JInfoDialog) w;
			}
		}
		return null;
	}

	private static void close(Window dialog, String key) {
		click(dialog, text(key));
		// Returns once the dialog is hidden, so the next step does not find it still open.
		waitUntil(() -> !dialog.isShowing(), key);
	}

	private static AbstractButton button(String text) {
		// Searches the menu bar only, so buttons of the same text elsewhere in the window are not
		// found.
		return findButton(window().getJMenuBar(), text);
	}
}
