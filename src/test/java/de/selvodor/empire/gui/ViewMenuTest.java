/*
 * Tests the View menu by driving the real program through WindowFixture. Buttons are found by
 * their bundle texts and clicked later on the event thread, waits poll the facade or Swing state
 * until a condition holds, and Swing state is read on the event thread through onEdt. Most tests
 * share one game that game() keeps in the static fields game and isTutorial, and replace it only
 * when it is no longer running or is of the other kind. Tests that finish turns call newGame for a
 * fresh tutorial. Several tests put the focus, perspective or settings back so that the next test
 * can reuse the game. The autosaves that finished turns write are removed after all tests.
 */
package de.selvodor.empire.gui;

import static de.selvodor.empire.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import de.selvodor.empire.logic.FieldCity;
import de.selvodor.empire.logic.GameProperties;
import de.selvodor.empire.logic.GameState;
import de.selvodor.empire.logic.GameView;
import de.selvodor.empire.logic.GameViewProperties;
import de.selvodor.empire.logic.GameViewProperties.AnimationDelayType;
import de.selvodor.empire.logic.GameViewProperties.AnimationDelayValue;
import de.selvodor.empire.logic.LogbookEntry;
import de.selvodor.empire.logic.MapViewMode;
import de.selvodor.empire.logic.RulesComplexity;
import de.selvodor.empire.logic.SoundTypes;
import de.selvodor.empire.logic.Unit;
import de.selvodor.empire.logic.ZoomLevel;
import de.selvodor.tools.ApplicationEnvironment;
import de.selvodor.tools.PlayfieldPosition;
import de.selvodor.tools.TopologyMode;
import de.selvodor.tools.gui.PedAction;

/** The View menu, through the window as Empire.main creates it, on the first player's turn. */
class ViewMenuTest {

	/** The game this class started last, and whether it is the tutorial; reused while nobody replaced it. */
	private static GameState game;
	/**
	 * Set together with game in newGame and compared with the requested kind in game(), so a
	 * tutorial is never handed to a test that asked for a full game.
	 */
	private static boolean isTutorial;

	/**
	 * Scrolls the focus out of view, presses Center view, and checks that the focus lies within
	 * one tile of the viewport's middle in each dimension, unless that scroll bar stands at an end
	 * where no more centring is possible.
	 */
	@Test
	void centerViewBringsThePositionInFocusIntoTheMiddle() {
		EmpireMainWindow w = game(false);
		click(w, text("Action.ViewZoomLevel.Level0")); // 32 px: the map is larger than the view
		waitUntil(() -> 0 == w.getZoomLevel(), "zoom level 0");
		sleep(500); // the step after a zoom change centres once by itself
		JViewport viewport = onEdt(() -> scrollPane(w).getViewport());
		// Computed once, after the zoom has settled, so the same canvas point serves both before
		// and after centring.
		Point focus = onEdt(() -> canvas(w).map2canvas(facade().getPositionInFocus(0), true));
		onEdt(() -> {
			// scroll to the far ends, away from the focus
			for (int dim = 0; dim < 2; dim++) {
				JScrollBar bar = 0 == dim ? scrollPane(w).getHorizontalScrollBar() : scrollPane(w).getVerticalScrollBar();
				// Sends each bar to the end farther from the focus: with focus.x 300 and a maximum
				// of 3200, 300 < 1600 puts the bar at 3200, which the Swing model clamps to
				// maximum minus extent; otherwise the bar goes to 0.
				bar.setValue((0 == dim ? focus.x : focus.y) < bar.getMaximum() / 2 ? bar.getMaximum() : 0);
			}
		});
		// A precondition: if the focus were already visible, the wait after the click would pass
		// without proving anything.
		assertFalse(onEdt(() -> viewport.getViewRect().contains(focus)));

		// A click on a disabled button does nothing, so the test waits for the action to become
		// enabled.
		waitUntil(() -> onEdt(() -> findButton(w, text("Action.ViewCenter")).isEnabled()), "Center view enabled");
		click(w, text("Action.ViewCenter"));
		// The click only runs later on the event thread, so the result is polled.
		waitUntil(() -> onEdt(() -> viewport.getViewRect().contains(focus)), "the focus in sight");
		// One tile in pixels at level 0 is the tolerance for the distance from the middle.
		int tile = ZoomLevel.INSTANCES[0].resolution;
		onEdt(() -> {
			Rectangle view = viewport.getViewRect();
			for (int dim = 0; dim < 2; dim++) {
				JScrollBar bar = 0 == dim ? scrollPane(w).getHorizontalScrollBar() : scrollPane(w).getVerticalScrollBar();
				// The largest value a bar can take is maximum minus visible amount; for example,
				// maximum 1600 with 800 visible stops at 800, so a focus near the map edge may
				// stay off the middle.
				boolean atAnEnd = 0 == bar.getValue() || bar.getMaximum() - bar.getVisibleAmount() == bar.getValue();
				// The signed pixel distance of the focus from the view centre in this dimension.
				int off = 0 == dim ? focus.x - (int) view.getCenterX() : focus.y - (int) view.getCenterY();
				assertTrue(atAnEnd || Math.abs(off) <= tile, "dimension " + dim + " off the middle by " + off);
			}
		});
	}

	/** The levels of the menu and of ctrl + wheel, within their range; a click on the map finds its tile at each. */
	@Test
	void zoomLevelsFromTheMenuAndCtrlWheel() {
		EmpireMainWindow w = game(false);
		GameFacadeProxy g = facade();
		// A player who never zoomed sees the default level.
		assertEquals(ZoomLevel.DEFAULT_ZOOM_LEVEL_INDEX, g.getGameViewProperties(1).getZoomLevel());
		GameProperties gp = g.getGameProperties();
		PlayfieldPosition focus = g.getPositionInFocus(0);
		// The index of the highest zoom level; the wheel must stop there.
		int last = ZoomLevel.INSTANCES.length - 1;
		for (int i = 0; i <= last; i++) {
			final int level = i;
			click(w, text("Action.ViewZoomLevel.Level" + i));
			waitUntil(() -> level == w.getZoomLevel(), "zoom level " + i);
			assertEquals(i, g.getGameViewProperties(0).getZoomLevel());
			// The canvas is sized to the whole map at the chosen level.
			assertEquals(gp.getMapSizeInPixels(ZoomLevel.INSTANCES[i], false), onEdt(() -> canvas(w).getPreferredSize()));
			// x is taken from the half of the 50-wide map away from the focus (40 when focus x <
			// 25, else 10), and y moves by 7 per level (5, 12, 19, …), so every click has to move
			// the focus to a new tile.
			PlayfieldPosition tile = new PlayfieldPosition(focus.getX() < 25 ? 40 : 10, 5 + 7 * i);
			clickTile(w, tile);
			waitUntil(() -> PlayfieldPosition.equals(tile, g.getPositionInFocus(0)), "the focus on the clicked tile " + tile);
			// Closes any popup menu the click may have opened, so it does not cover the map for
			// the next level.
			onEdt(() -> MenuSelectionManager.defaultManager().clearSelectedPath());
		}
		// The clicks moved the focus; this restores it for later tests that reuse the game.
		g.setPositionInFocus(0, focus);
		// wheel runs its event on the event thread and waits, so the level can be asserted without
		// polling.
		wheel(w, 1, true); // no level beyond the last
		assertEquals(last, w.getZoomLevel());
		wheel(w, -1, true); // ctrl + wheel up zooms in
		assertEquals(last - 1, w.getZoomLevel());
		// The menu's selected level follows a wheel change as well as a click.
		assertTrue(onEdt(() -> findButton(w, text("Action.ViewZoomLevel.Level" + (last - 1))).isSelected()));
		click(w, text("Action.ViewZoomLevel.Level0"));
		waitUntil(() -> 0 == w.getZoomLevel(), "zoom level 0");
		// Level 0 is the lower bound: zooming in further keeps it.
		wheel(w, -1, true);
		assertEquals(0, w.getZoomLevel());
		wheel(w, 1, false); // without ctrl the wheel scrolls
		assertEquals(0, w.getZoomLevel());
	}

	@Test
	void perspectivesShowTheWorldOrAPlayersMap() {
		EmpireMainWindow w = game(false);
		GameFacadeProxy g = facade();
		String world = text("Action.ViewPerspective.World");
		// The perspective items are labelled with the player names of players 0 and 1.
		String[] names = { g.getGameProperties().getPlayers()[0].getName(), g.getGameProperties().getPlayers()[1].getName() };
		// A living player may look only through its own eyes ...
		assertFalse(onEdt(() -> findButton(w, world).isEnabled()));
		assertFalse(onEdt(() -> findButton(w, names[1]).isEnabled()));
		assertTrue(onEdt(() -> findButton(w, names[0]).isSelected()));
		// ... but anywhere in debug mode.
		ApplicationEnvironment.Parameter debug = w.getApplicationEnvironment().findParameter("debug");
		// The debug parameter is reset to null in the finally block, so later tests see the normal
		// rules again.
		debug.setValue("3");
		try {
			// Without this the items would keep the enabled states they had before debug was set.
			updatePerspectiveActions(w, world, names);
			GameView view = g.getGameState().getGameView(0);
			click(w, world);
			// The test expects 0 for the world, 2 for the second player and, in the finally block,
			// 1 as the first player's own perspective.
			waitUntil(() -> 0 == g.getPerspective(0), "the world perspective");
			assertFalse(g.isDefaultPerspective(0));
			// In the world perspective, player 0's view shows the game's full map instead of its
			// own player map.
			assertSame(g.getGameState().getMap(), view.getMap());
			// orders only from the own perspective
			waitUntil(() -> onEdt(() -> !findButton(w, text("Action.NextCommandable")).isEnabled()
					&& !findButton(w, text("Action.ViewContextMenu")).isEnabled()), "orders disabled");
			click(w, names[1]);
			waitUntil(() -> 2 == g.getPerspective(0), "the second player's perspective");
			// Player 0's view now shows the second player's map.
			assertSame(g.getGameState().getGameView(1).getPlayerMap(), view.getMap());
			click(w, names[0]);
			waitUntil(() -> g.isDefaultPerspective(0), "the own perspective");
			assertSame(view.getPlayerMap(), view.getMap());
			waitUntil(() -> onEdt(() -> findButton(w, text("Action.NextCommandable")).isEnabled()), "orders enabled");
		} finally {
			// Restores the normal state, the own perspective and the item states, even when an
			// assertion above failed.
			debug.setValue(null);
			g.setPerspective(0, 1);
			updatePerspectiveActions(w, world, names);
		}
	}

	@Test
	void mapViewModesSwitchAndNormalComesBackToTheFocus() {
		EmpireMainWindow w = game(false);
		GameFacadeProxy g = facade();
		// Modes that are not enabled have no button at all, so the lookup returns null.
		assertNull(onEdt(() -> findButton(w, text(MapViewMode.GROUP.messageKeyPrefix)))); // not an enabled mode
		// nothing to replay on the first turn
		assertFalse(onEdt(() -> findButton(w, text(MapViewMode.REPLAY.messageKeyPrefix)).isEnabled()));
		assertFalse(onEdt(() -> findButton(w, text(MapViewMode.REPLAY_OWN.messageKeyPrefix)).isEnabled()));
		// Remembered so that the test can check that the normal mode brings the focus back to this
		// commandable.
		PlayfieldPosition focus = g.getVisibleCommandableInFocus(0).getPosition();
		for (MapViewMode mode : new MapViewMode[] { MapViewMode.SURVEY, MapViewMode.PRODUCTION, MapViewMode.PATH }) {
			click(w, text(mode.messageKeyPrefix));
			// Each click runs later, so the mode is polled before its button's selection is
			// checked.
			waitUntil(() -> mode == g.getMapViewMode(0), mode.name());
			assertTrue(onEdt(() -> findButton(w, text(mode.messageKeyPrefix)).isSelected()));
		}
		// While a non-normal mode is shown, Next commandable is disabled.
		waitUntil(() -> onEdt(() -> !findButton(w, text("Action.NextCommandable")).isEnabled()), "Next disabled");
		// Moves the focus to the other half of the map, so the check below proves that NORMAL
		// moved it back and not that it never moved.
		g.setPositionInFocus(0, new PlayfieldPosition(focus.getX() < 25 ? 40 : 10, focus.getY()));
		click(w, text(MapViewMode.NORMAL.messageKeyPrefix));
		waitUntil(() -> MapViewMode.NORMAL == g.getMapViewMode(0), "the normal map");
		assertTrue(PlayfieldPosition.equals(focus, g.getPositionInFocus(0)), "focus back on the commandable");
		waitUntil(() -> onEdt(() -> findButton(w, text("Action.NextCommandable")).isEnabled()), "Next enabled");
	}

	@Test
	void replaysShowTheLastTurnThenGiveBackTheNormalMap() {
		// A fresh tutorial, because the test needs the army of turn 1 and finishes a turn.
		EmpireMainWindow w = newGame(true);
		GameFacadeProxy g = facade();
		assertTrue(g.getVisibleCommandableInFocus(0) instanceof Unit, "the tutorial army in focus");
		AbstractButton replayOwn = onEdt(() -> findButton(w, text(MapViewMode.REPLAY_OWN.messageKeyPrefix)));
		AbstractButton replay = onEdt(() -> findButton(w, text(MapViewMode.REPLAY.messageKeyPrefix)));
		pressKey(KeyEvent.VK_NUMPAD6); // the army steps east, onto land
		waitUntil(() -> g.isFinishTurnEnabled(0), "the move to end");
		// Still turn 1: there is no finished turn to replay yet.
		assertFalse(onEdt(replayOwn::isEnabled));
		waitUntil(() -> onEdt(() -> findButton(w, text("Action.FinishTurn")).isEnabled()), "Finish turn enabled");
		click(w, text("Action.FinishTurn"));
		closeWith(PlayerGetReadyDialog.class, "Button.Ok"); // the computer has moved: turn 2
		waitUntil(() -> onEdt(() -> replayOwn.isEnabled() && replay.isEnabled()), "replays enabled");
		// An array, so the lambda on the event thread can report the value out.
		boolean[] isLeavable = new boolean[1];
		// Clicking and reading in one event-thread run sees the replay before it can end; across
		// two onEdt calls the mode might already read NORMAL.
		MapViewMode during = onEdt(() -> {
			replayOwn.doClick();
			isLeavable[0] = g.isMapViewModeEnabled(0, MapViewMode.SURVEY);
			return g.getMapViewMode(0);
		});
		assertEquals(MapViewMode.REPLAY_OWN, during);
		assertFalse(isLeavable[0], "a replay runs to its end");
		// The replay returns to the normal map by itself when it has run.
		waitUntil(() -> MapViewMode.NORMAL == g.getMapViewMode(0), "the replay to end");
		assertTrue(onEdt(() -> findButton(w, text(MapViewMode.NORMAL.messageKeyPrefix)).isSelected()));
	}

	@Test
	void contextMenuAtTheFocusAndOnAClickedTile() {
		EmpireMainWindow w = game(false);
		GameFacadeProxy g = facade();
		// The first city of player 0; get(0) fails if the player has none.
		FieldCity city = ownCity();
		// City names are bundle keys and are translated for comparison.
		String cityName = w.getMessages().getString(city.getName());
		// A click on a tile with own things opens the popup menu; the click also moves the focus
		// there.
		clickTile(w, city.getPosition());
		List<String> items = popupItems();
		assertEquals(cityName + ":", items.get(0)); // the orders for the city ...
		assertTrue(items.contains(text("Action.ChangeProduction")), items.toString());
		assertTrue(items.contains(text("Action.SetFocusOn")), items.toString()); // ... and the units there
		assertTrue(items.contains(cityName) && items.contains("1. Army"), items.toString());
		closePopup();
		assertTrue(PlayfieldPosition.equals(city.getPosition(), g.getPositionInFocus(0)));

		click(w, text("Action.ViewContextMenu"));
		// Opened from the menu, the context menu is built for the focus, which is now the city, so
		// it must list the same items.
		assertEquals(items, popupItems());
		closePopup();

		// A tile without own units gives no menu, only the focus and the field in the status bar.
		PlayfieldPosition empty = new PlayfieldPosition(city.getPosition().getX() < 25 ? 40 : 10, city.getPosition().getY());
		String field = onEdt(() -> w.getMessages().getString(g.getGameState().getGameView(0).getStatusMessageForField(empty)));
		// The expected status text must differ from the current one, or the wait below would pass
		// before the click arrives.
		assertNotEquals(field, onEdt(() -> g.getStatusMessage(0)));
		clickTile(w, empty);
		waitUntil(() -> field.equals(onEdt(() -> g.getStatusMessage(0))), "the field in the status bar");
		assertTrue(PlayfieldPosition.equals(empty, g.getPositionInFocus(0)), "the focus on the clicked tile");
		// Puts the focus back on the city for later tests.
		g.setPositionInFocus(0, city.getPosition());
	}

	@Test
	void statusReportShowsThePlayersEmpire() {
		EmpireMainWindow w = game(false);
		GameState state = facade().getGameState();
		click(w, text("Action.ViewStatusReport"));
		StatusReportDialog dialog = waitForWindow(StatusReportDialog.class);
		// The title is the action text, a colon and the first player's name.
		assertEquals(text("Action.ViewStatusReport") + ": " + state.getProperties().getPlayers()[0].getName(), dialog.getTitle());
		List<String> labels = onEdt(() -> labels(dialog));
		int cities = state.getMap().getAllCities().size();
		// Units of player 0 only, as the report counts them.
		long units = state.getMap().getUnits().stream().filter(u -> 0 == u.getPlayerId()).count();
		// Player 0 owns exactly one city at the start, so the text must read "(1 of N cities)".
		assertTrue(labels.stream().anyMatch(s -> s.contains("(1 of " + cities + " cities)")), labels.toString());
		assertTrue(labels.stream().anyMatch(s -> s.endsWith("with " + units + " units")), labels.toString());
		closeWith(StatusReportDialog.class, "Button.Ok");
	}

	/** In the tutorial the army attacks the neutral city at (5,5) on turn 2: the fight writes the logbook entry. */
	@Test
	void logbookListsThePlayersEntries() {
		EmpireMainWindow w = newGame(true);
		GameFacadeProxy g = facade();
		GameView view = g.getGameState().getGameView(0);
		// The army's first move, without a fight.
		pressKey(KeyEvent.VK_NUMPAD3);
		waitUntil(() -> onEdt(() -> findButton(w, text("Action.FinishTurn")).isEnabled()), "Finish turn enabled");
		assertTrue(view.getLogbook().isEmpty(), "a move without a fight is not logged");
		click(w, text("Action.FinishTurn"));
		closeWith(PlayerGetReadyDialog.class, "Button.Ok");
		// After the other player's turn, the army is back in focus once input is accepted.
		waitUntil(() -> g.getVisibleCommandableInFocus(0) instanceof Unit && g.isAcceptingUserInput(0), "the army in turn 2");
		pressKey(KeyEvent.VK_NUMPAD3);
		// The second move leads to the fight, which adds the entry.
		waitUntil(() -> !view.getLogbook().isEmpty() && g.isAcceptingUserInput(0), "the fight");
		LogbookEntry entry = view.getLogbook().get(view.getLogbook().size() - 1);
		click(w, text("Action.ViewLogReport"));
		LogReportDialog dialog = waitForWindow(LogReportDialog.class);
		JTable table = onEdt(() -> find(dialog, JTable.class));
		// The table shows the whole logbook, so the new entry is its last row.
		int row = view.getLogbook().size() - 1;
		assertEquals(view.getLogbook().size(), table.getRowCount());
		// Columns: turn, player name, position as "x, y", commandable name, entry text.
		assertEquals(2, table.getValueAt(row, 0));
		assertEquals(g.getGameProperties().getPlayers()[0].getName(), table.getValueAt(row, 1));
		assertEquals(entry.pos.getX() + ", " + entry.pos.getY(), table.getValueAt(row, 2));
		assertEquals(w.getMessages().getString(entry.commandable.getName()), table.getValueAt(row, 3));
		assertEquals(w.getMessages().getString(entry.getEntry()), table.getValueAt(row, 4));
		closeWith(LogReportDialog.class, "Button.Ok");
	}

	@Test
	void gamePropertiesShowTheRunningGameReadOnly() {
		EmpireMainWindow w = game(true);
		click(w, text("Action.ViewGameProperties"));
		NewGameSelectionDialog dialog = waitForWindow(NewGameSelectionDialog.class);
		// A read-only dialog offers no Cancel.
		assertNull(onEdt(() -> findButton(dialog, text("Button.Cancel"))));
		List<JTextField> fields = onEdt(() -> findAll(dialog, JTextField.class));
		assertTrue(fields.stream().anyMatch(f -> "Tutorial".equals(f.getText())), "the game's name");
		// The tutorial's map is 20 wide.
		assertTrue(fields.stream().anyMatch(f -> "20".equals(f.getText())), "the tutorial's map width");
		assertTrue(fields.stream().noneMatch(f -> f.isEditable() && f.isEnabled()));
		// Every input control of each listed type must be disabled.
		for (Class<? extends Component> type : List.of(JComboBox.class, JSlider.class, JCheckBox.class, JTable.class)) {
			assertTrue(onEdt(() -> findAll(dialog, type)).stream().noneMatch(Component::isEnabled), type.getSimpleName());
		}
		closeWith(NewGameSelectionDialog.class, "Button.Ok");
	}

	@Test
	void playerSettingsAreStoredForThatPlayer() {
		EmpireMainWindow w = game(false);
		GameFacadeProxy g = facade();
		String moves = text(SoundTypes.MOVE.key);
		String battles = text(AnimationDelayType.BATTLE.messageKey);
		click(w, text("Action.ViewPlayerProperties"));
		GameViewPropertiesDialog dialog = waitForWindow(GameViewPropertiesDialog.class);
		assertEquals("Settings of " + g.getGameProperties().getPlayers()[0].getName(), dialog.getTitle());
		JCheckBox moveSound = onEdt(() -> labelled(dialog, moves, JCheckBox.class));
		JComboBox<?> battleDelay = onEdt(() -> labelled(dialog, battles, JComboBox.class));
		// Move sounds are on by default.
		assertTrue(moveSound.isSelected());
		onEdt(() -> {
			moveSound.setSelected(false);
			// Combo box indexes are assumed to follow the order of AnimationDelayValue.
			battleDelay.setSelectedIndex(AnimationDelayValue.FAST.ordinal());
		});
		closeWith(GameViewPropertiesDialog.class, "Button.Ok");
		// OK stores the settings for player 0 only; player 1 keeps the defaults.
		GameViewProperties own = g.getGameViewProperties(0);
		assertFalse(own.isPlayingSounds(SoundTypes.MOVE.ordinal()));
		assertEquals(AnimationDelayValue.FAST, own.getAnimationDelay(AnimationDelayType.BATTLE));
		assertTrue(g.getGameViewProperties(1).isPlayingSounds(SoundTypes.MOVE.ordinal()), "the other player's");
		assertEquals(AnimationDelayValue.NORMAL, g.getGameViewProperties(1).getAnimationDelay(AnimationDelayType.BATTLE));

		// shown again; Cancel keeps what is stored
		click(w, text("Action.ViewPlayerProperties"));
		GameViewPropertiesDialog again = waitForWindow(GameViewPropertiesDialog.class);
		JCheckBox moveSoundAgain = onEdt(() -> labelled(again, moves, JCheckBox.class));
		// The dialog shows the values stored before.
		assertFalse(moveSoundAgain.isSelected());
		onEdt(() -> moveSoundAgain.setSelected(true));
		closeWith(GameViewPropertiesDialog.class, "Button.Cancel");
		// Cancel dropped the change made above.
		assertFalse(g.getGameViewProperties(0).isPlayingSounds(SoundTypes.MOVE.ordinal()));
	}

	// ------------------------------------------------------------------------------------------------ helpers

	private static GameFacadeProxy facade() {
		return window().getGameFacadeProxy();
	}

	/** The running game of this kind that this class started, or a new one; the first player's turn, no dialog. */
	private static EmpireMainWindow game(boolean tutorial) {
		EmpireMainWindow w = window();
		// A new game is needed when none was started, another game runs, the kind differs, or a
		// get-ready dialog still waits for a player.
		if (null == game || game != facade().getGameState() || tutorial != isTutorial
				|| null != findShowing(PlayerGetReadyDialog.class)) {
			newGame(tutorial);
		}
		return w;
	}

	private static EmpireMainWindow newGame(boolean tutorial) {
		// Ends any running game first, so the new-game wizard starts from the title state.
		toTitle();
		if (tutorial) {
			startTutorial();
		} else {
			// 50 by 50 map; the tests pick x values of 10 and 40 on it.
			startFullGame(50, 50, RulesComplexity.BEGINNER, TopologyMode.SQUARE8, "View", "Anna");
		}
		// Waits until player 0 can give orders, so every test begins on the first player's turn.
		waitUntil(() -> facade().isAcceptingUserInput(0), "the first player's turn");
		// Remembered so that game() can tell whether the running game is still this one.
		game = facade().getGameState();
		isTutorial = tutorial;
		return window();
	}

	/** The autosaves of the finished turns go. */
	@AfterAll
	static void autosavesGo() {
		// Only files that did not exist before the tests are deleted.
		removeAutosaves();
	}

	private static FieldCity ownCity() {
		return facade().getGameState().getMap().findCities(0).get(0);
	}

	private static JScrollPane scrollPane(EmpireMainWindow w) {
		// The first scroll pane in the content pane; canvas() takes its view as the map canvas.
		return find(w.getContentPane(), JScrollPane.class);
	}

	private static EmpireMainCanvas canvas(EmpireMainWindow w) {
		return (EmpireMainCanvas) scrollPane(w).getViewport().getView();
	}

	/** One notch of the mouse wheel over the map, with or without ctrl. */
	private static void wheel(EmpireMainWindow w, int rotation, boolean ctrl) {
		// Runs and waits, so the zoom change is done when this returns.
		onEdt(() -> {
			EmpireMainCanvas canvas = canvas(w);
			Rectangle view = scrollPane(w).getViewport().getViewRect();
			// The event is placed 10 px inside the visible corner of the map; a negative rotation
			// is wheel up, and ctrl selects zooming over scrolling.
			canvas.dispatchEvent(new MouseWheelEvent(canvas, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(),
					ctrl ? InputEvent.CTRL_DOWN_MASK : 0, view.x + 10, view.y + 10, 0, false,
					MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation));
		});
	}

	/** A click with the left mouse button on the middle of the tile, as the map canvas gets it. */
	private static void clickTile(EmpireMainWindow w, PlayfieldPosition position) {
		// Queued without waiting, because a click on the map may open a popup or a dialog; callers
		// wait for its effect.
		later(() -> {
			EmpireMainCanvas canvas = canvas(w);
			Point p = canvas.map2canvas(position, true);
			canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
					p.x, p.y, 1, false, MouseEvent.BUTTON1));
		});
	}

	private static JPopupMenu popup() {
		// A showing popup menu is the first element of the selected menu path.
		MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
		return 0 < path.length && path[0] instanceof JPopupMenu && ((JPopupMenu) path[0]).isShowing()
				? (JPopupMenu) path[0] : null;
	}

	/** Waits for the popup menu and returns the texts of its items. */
	private static List<String> popupItems() {
		waitUntil(() -> null != onEdt(ViewMenuTest::popup), "the popup menu");
		return onEdt(() -> {
			List<String> result = new ArrayList<>();
			// Only menu items count; other children of the popup are skipped.
			for (Component c : popup().getComponents()) {
				if (c instanceof JMenuItem) {
					result.add(((JMenuItem) c).getText());
				}
			}
			return result;
		});
	}

	private static void closePopup() {
		// Clearing the selected path hides the popup; its disappearance is awaited, since hiding
		// may complete later.
		onEdt(() -> MenuSelectionManager.defaultManager().clearSelectedPath());
		waitUntil(() -> null == onEdt(ViewMenuTest::popup), "the popup menu to close");
	}

	/** The component a label of the given text stands for. */
	private static <T> T labelled(Container container, String label, Class<T> type) {
		for (JLabel l : findAll(container, JLabel.class)) {
			// Both the text and the type of the labelled component must match, so a label for
			// another kind of control is skipped.
			if (label.equals(l.getText()) && type.isInstance(l.getLabelFor())) {
				return type.cast(l.getLabelFor());
			}
		}
		// Fails the test at once, instead of a NullPointerException at the caller.
		throw new AssertionError("No " + type.getSimpleName() + " labelled " + label);
	}

	private static List<String> labels(Container container) {
		List<String> result = new ArrayList<>();
		for (JLabel l : findAll(container, JLabel.class)) {
			result.add(l.getText());
		}
		return result;
	}

	/** The perspective actions update when the orders change; here at once. */
	private static void updatePerspectiveActions(EmpireMainWindow w, String world, String[] names) {
		// Each action recomputes its enabled state, which the buttons then show.
		onEdt(() -> {
			for (String name : new String[] { world, names[0], names[1] }) {
				((PedAction) findButton(w, name).getAction()).updateEnabled();
			}
		});
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Turns the interruption into an unchecked exception, so the test fails instead of
			// waiting too short.
			throw new IllegalStateException(e);
		}
	}
}
