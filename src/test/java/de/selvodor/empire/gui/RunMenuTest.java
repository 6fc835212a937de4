/*
 * Drives the Run menu, map clicks, the map's popup and the numpad keys of the main window against
 * real games, mostly the tutorial, and checks orders, focus, production, move paths, turn changes
 * and sounds through the game facade. The helpers run, clickMap, popup and pressKey post their
 * Swing event with later and return at once, so each effect is then awaited with waitUntil while
 * the game thread goes on stepping. Where a test changes the game state itself, such as adding a
 * unit or handing a city to another player, it does so inside synchronized (window()), which the
 * code marks as holding the game thread's step back. Many waits use isAccepting or a rise of
 * window().getStep() to know that a shown move or a few game steps are over.
 */
package de.selvodor.empire.gui;

import static de.selvodor.empire.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.MenuSelectionManager;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import de.selvodor.empire.logic.Commandable;
import de.selvodor.empire.logic.FieldCity;
import de.selvodor.empire.logic.GameProperties;
import de.selvodor.empire.logic.GameState;
import de.selvodor.empire.logic.GameViewProperties;
import de.selvodor.empire.logic.MapViewMode;
import de.selvodor.empire.logic.MilitaryBranch;
import de.selvodor.empire.logic.MovePath;
import de.selvodor.empire.logic.OrderChangeProduction;
import de.selvodor.empire.logic.OrderEscort;
import de.selvodor.empire.logic.OrderGoTo;
import de.selvodor.empire.logic.OrderHome;
import de.selvodor.empire.logic.OrderLoad;
import de.selvodor.empire.logic.OrderSentry;
import de.selvodor.empire.logic.OrderTemplate;
import de.selvodor.empire.logic.RulesComplexity;
import de.selvodor.empire.logic.SoundTypes;
import de.selvodor.empire.logic.Templates;
import de.selvodor.empire.logic.Unit;
import de.selvodor.empire.logic.UnitAlike;
import de.selvodor.tools.DigitalJoystickDirection;
import de.selvodor.tools.PlayfieldPosition;
import de.selvodor.tools.TopologyMode;

/**
 * The Run menu and the input on the map, mostly in the tutorial (human player 1 with one army in its
 * city at (3,3) against a computer player), through the window as Empire.main creates it.
 */
class RunMenuTest {

	@AfterEach
	void autosavesGo() {
		// Finished turns write autosaves into the working directory; they are removed after each
		// test.
		removeAutosaves();
	}

	@Test
	void changeProductionDialogSetsWhatTheCityProduces() {
		newTutorial();
		FieldCity city = ownCity();
		run("Action.ViewProductionMap");
		// The view mode changes on the game side, so the test waits for the facade to report it
		// before clicking.
		waitUntil(() -> MapViewMode.PRODUCTION == game().getMapViewMode(player()), "the production map");
		try {
			// On the production map a click on the own city offers Change Production in the map's
			// popup.
			clickMap(city.getPosition());
			popup(text("Action.ChangeProduction"));
			CityProductionDialog dialog = waitForWindow(CityProductionDialog.class);
			click(dialog, text("Game.Unit.Destroyer"));
			closeWith(CityProductionDialog.class, "Button.Ok");
			// Ok applies the choice, and the city's unit in production becomes the destroyer
			// template.
			waitUntil(() -> Templates.instance().DESTROYER == city.getUnitInProduction(), "destroyers in production");

			run("Action.ChangeProduction");
			click(waitForWindow(CityProductionDialog.class), text("Game.Unit.Army"));
			closeWith(CityProductionDialog.class, "Button.Cancel");
			// Cancel discards the army just picked, so the destroyer stays.
			assertSame(Templates.instance().DESTROYER, city.getUnitInProduction());
		} finally {
			// The normal map is restored for the second part of the test.
			run("Action.ViewNormalMap");
		}

		// asked for while a move is shown, the dialog comes up all the same
		select(unitsOf(0).get(0));
		// NUMPAD3 sends the army down right, from (3,3) to (4,4), which starts a shown move.
		pressKey(KeyEvent.VK_NUMPAD3);
		waitUntil(() -> {
			// The lock keeps the game thread from stepping between the check and the order, so the
			// order is given while the move is still shown.
			synchronized (window()) { // holds the game thread's step back
				boolean isMoveShown = state().getGameView(player()).getGameNotification().isAnimationRunning();
				if (isMoveShown) {
					game().setOrder(player(), new OrderChangeProduction(state(), city));
				}
				// Returns true once the order has been given, which ends the wait.
				return isMoveShown;
			}
		}, "the move to be shown");
		// The production dialog came up despite the running move; Cancel closes it.
		closeWith(CityProductionDialog.class, "Button.Cancel");
	}

	@Test
	void newMovePathTakesItsTargetFromAMapClick() {
		newTutorial();
		FieldCity city = ownCity();
		select(city);
		run("Action.ChangeMovePaths");
		MovePathsDialog dialog = waitForWindow(MovePathsDialog.class);
		// A city with no paths yet shows the single row for no path.
		assertEquals(1, onEdt(() -> find(dialog, JTable.class).getRowCount()), "only the row 'no path'");
		click(dialog, text("Game.ChangeMovePathsDialog.Path.New"));
		waitForClosed(MovePathsDialog.class);
		// New closes the dialog and puts the window into target selection for move paths, with its
		// status text.
		waitUntil(() -> OrderTemplate.CHANGE_MOVE_PATHS == window().getTargetSelectionOrder(), "target mode");
		assertEquals(text("Action.ChangeMovePaths.Mode"), status());

		PlayfieldPosition target = new PlayfieldPosition(5, 4);
		// Clicking (5,4) ends target selection and reopens the dialog with the new path.
		clickMap(target);
		MovePathsDialog again = waitForWindow(MovePathsDialog.class);
		JTable table = find(again, JTable.class);
		assertEquals(2, onEdt(table::getRowCount), "the new path below 'no path'");
		later(() -> {
			// Editing the cell makes its editor a button; doClick in the same task toggles the
			// land check box while the editor exists.
			table.editCellAt(1, 2); // the land branch of the new path
			((AbstractButton) table.getEditorComponent()).doClick();
		});
		// The table's value turns TRUE once the toggle has reached the model.
		waitUntil(() -> Boolean.TRUE.equals(onEdt(() -> table.getValueAt(1, 2))), "land units to take the path");
		closeWith(MovePathsDialog.class, "Button.Ok");

		waitUntil(() -> !game().getMovePaths(player()).isEmpty(), "the move path");
		MovePath path = game().getMovePaths(player()).iterator().next();
		assertEquals(city.getPosition(), path.getStartPos());
		assertEquals(target, path.getEndPos());
		// The path runs from the city to the clicked tile and is for land units only, as ticked.
		assertTrue(path.isForMilitaryBranch(MilitaryBranch.LAND_UNIT));
		assertFalse(path.isForMilitaryBranch(MilitaryBranch.SEA_UNIT));
		// Target selection is over after Ok.
		assertNull(onEdt(window()::getTargetSelectionOrder));
	}

	@Test
	void goToAndEscortTakeTheirTargetFromAMapClick() {
		newTutorial();
		Unit army = (Unit) focus();
		run("Action.GoTo");
		waitUntil(() -> OrderTemplate.GOTO == window().getTargetSelectionOrder(), "go-to target mode");
		assertEquals(text("Action.GoTo.Mode"), status());
		// The target is two columns and one row away from the army at (3,3).
		clickMap(new PlayfieldPosition(5, 4));
		// one step a turn: the army gets half way and goes on next turn
		waitUntil(() -> new PlayfieldPosition(4, 4).equals(army.getPosition()), "the army to set off");
		assertTrue(army.getOrder() instanceof OrderGoTo);
		assertNull(onEdt(window()::getTargetSelectionOrder));

		Unit transporter = addUnit(Templates.instance().TRANSPORTER);
		Unit destroyer = addUnit(Templates.instance().DESTROYER);
		select(destroyer);
		run("Action.Escort");
		waitUntil(() -> OrderTemplate.ESCORT == window().getTargetSelectionOrder(), "escort target mode");
		// The transporter and the destroyer both stand in the city, so the click hits the
		// transporter's tile.
		clickMap(transporter.getPosition());
		waitUntil(() -> destroyer.getOrder() instanceof OrderEscort, "the destroyer to escort the transporter");
		assertNull(onEdt(window()::getTargetSelectionOrder));
	}

	@Test
	void ordersOfTheRunMenuGoToTheUnitInFocus() {
		newTutorial();
		Unit army = (Unit) focus();
		// In its city the army cannot be put on sentry, and Home has nothing to do there.
		assertFalse(isEnabled("Action.Sentry"), "no sentry in a city");
		assertFalse(isEnabled("Action.Home"), "at home already");
		pressKey(KeyEvent.VK_NUMPAD3);
		// After its one step the army has no moves left and leaves the focus.
		waitUntil(() -> new PlayfieldPosition(4, 4).equals(army.getPosition()) && null == focus(), "the move");

		// a unit that needs no orders stays in focus once the player picks it on the map, until it gets an order
		select(army);
		run("Action.Sentry");
		// Sentry is an order, so the army loses the focus again and must be selected for each
		// following order.
		waitUntil(() -> army.getOrder() instanceof OrderSentry && null == focus(), "the army on sentry");
		select(army);
		run("Action.ClearOrders");
		waitUntil(() -> null == army.getOrder(), "the army awake");
		select(army);
		run("Action.Home");
		waitUntil(() -> army.getOrder() instanceof OrderHome, "the army going home");

		select(army);
		run("Action.Rename");
		NamingDialog naming = waitForWindow(NamingDialog.class);
		onEdt(() -> find(naming, JTextField.class).setText("Bravo"));
		closeWith(NamingDialog.class, "Button.Ok");
		// The nickname is set once Ok has reached the game.
		waitUntil(() -> "Bravo".equals(army.getNickName()), "the new name");

		// Disband is chosen without a new select: the army has kept the focus through the rename.
		run("Action.Disband");
		closeWith(OrderSafetyQuestionDialog.class, "Button.Cancel");
		// Declining the question keeps the unit in the map's units.
		assertTrue(state().getMap().getUnitsMap().containsKey(army.getKey()), "kept when the question is declined");
		run("Action.Disband");
		closeWith(OrderSafetyQuestionDialog.class, "Button.Ok");
		waitUntil(() -> !state().getMap().getUnitsMap().containsKey(army.getKey()), "the army disbanded");
	}

	@Test
	void transporterLoadsAnArmyAndUnloadsIt() {
		newTutorial();
		Unit army = (Unit) focus();
		Unit transporter = addUnit(Templates.instance().TRANSPORTER);
		select(transporter);
		// Loading is refused while the transporter stands in the city.
		assertFalse(isEnabled("Action.LoadUnit"), "no loading in a city");
		run("Action.GoTo");
		clickMap(new PlayfieldPosition(2, 2));
		// (2,2) is one step up left of the city, where the transporter waits at sea.
		waitUntil(() -> new PlayfieldPosition(2, 2).equals(transporter.getPosition()), "the transporter at sea");
		select(transporter);
		run("Action.LoadUnit");
		// With the load order the transporter waits and the focus passes to the army.
		waitUntil(() -> transporter.getOrder() instanceof OrderLoad && army == focus(), "the transporter to wait");

		// NUMPAD7 moves the army up left onto the transporter's tile, which takes it aboard.
		pressKey(KeyEvent.VK_NUMPAD7);
		waitUntil(() -> transporter.getKey().equals(army.getParentKey()), "the army aboard");
		// Cargo gets a sentry order when it boards; unloading clears it again.
		assertTrue(army.getOrder() instanceof OrderSentry, "cargo sleeps");
		select(transporter);
		assertTrue(isEnabled("Action.UnloadUnit"));
		run("Action.UnloadUnit");
		waitUntil(() -> null == army.getOrder(), "the cargo awake to go ashore");
	}

	@Test
	void nextPutsTheFocusOnTheNextUnitAndSkipMoveLeavesOne() {
		newTutorial();
		Commandable first = focus();
		Unit second = addUnit(Templates.instance().ARMY);
		run("Action.NextCommandable");
		// Next goes from the first army to the added one and back again.
		waitUntil(() -> second == focus(), "the second army");
		run("Action.NextCommandable");
		waitUntil(() -> first == focus(), "the first army again");
		run("Action.SkipTurn");
		// Skip leaves the first army for this turn and puts the focus on the second; skipping that
		// leaves no unit, and Finish Turn comes on.
		waitUntil(() -> second == focus(), "the focus to move on");
		run("Action.SkipTurn");
		waitUntil(() -> null == focus() && isEnabled("Action.FinishTurn"), "the turn to be done");
	}

	@Test
	void finishTurnSavesLetsTheComputerMoveAndGreetsThePlayer() {
		newTutorial();
		// Player 1 is the computer player; where its army stood is kept to see it move.
		Unit enemy = unitsOf(1).get(0);
		PlayfieldPosition enemyFrom = enemy.getPosition();
		// The name is taken now, before the turn ends, since it holds the current turn and player.
		File autosave = autosaveFile();
		run("Action.SkipTurn");
		// The content-pane button labelled "1" is clicked once enabled; the checks below expect
		// the turn to be over after that.
		AbstractButton turnButton = onEdt(() -> findButton(window().getContentPane(), "1"));
		waitUntil(() -> onEdt(turnButton::isEnabled), "the turn button");
		later(turnButton::doClick);

		PlayerGetReadyDialog ready = waitForWindow(PlayerGetReadyDialog.class);
		// The autosave of turn 1 exists by the time the player is greeted for turn 2.
		assertTrue(autosave.isFile(), autosave.getName());
		assertEquals(2, game().getTurn());
		assertEquals(0, game().getCurrentPlayerId());
		assertNotEquals(enemyFrom, enemy.getPosition(), "the computer player moved its army");
		// The greeting is the bundle's text with "Player 1" filled in, the name the checks expect
		// for player 0.
		String greeting = window().getMessages().getString("Game.PlayerReadyDialog.Text", null, new Object[] { "Player 1" });
		assertTrue(onEdt(() -> texts(ready)).contains(greeting), greeting);
		closeWith(PlayerGetReadyDialog.class, "Button.Ok");
	}

	/** GameEndedForPlayerDialog when the turn is finished; the loser's game ends, a new one starts clean. */
	@Test
	void gameEndedDialogTellsTheLoserAndTheWinner() {
		newTutorial();
		synchronized (window()) {
			// Under the lock the own city goes to player 15; disbanding the army then leaves
			// player 0 with nothing.
			ownCity().setPlayerId(15);
		}
		run("Action.Disband");
		closeWith(OrderSafetyQuestionDialog.class, "Button.Ok");
		run("Action.FinishTurn");
		// The lost text is looked up before the dialog is searched, with the same name filled in.
		String lost = ended("Game.EndedForPlayerDialog.GameLost.Text");
		GameEndedForPlayerDialog lostDialog = waitForWindow(GameEndedForPlayerDialog.class);
		assertTrue(onEdt(() -> texts(lostDialog)).contains(lost), lost);
		closeWith(GameEndedForPlayerDialog.class, "Button.Ok");
		// The loser's game ends once the dialog is closed.
		waitUntil(() -> !onEdt(window()::isGameRunning), "the game to end");

		// the computer player's army falls at the neutral city next to it; then the player takes its cities
		newTutorial();
		// At most four finished turns are allowed for the computer's army to fall; turn 5 fails
		// the test.
		for (int turn = 1; !unitsOf(1).isEmpty(); turn++) {
			assertTrue(turn < 5, "the computer player keeps its army");
			run("Action.SkipTurn");
			run("Action.FinishTurn");
			closeWith(PlayerGetReadyDialog.class, "Button.Ok");
			// Each new turn starts once the army is in focus again.
			waitUntil(() -> focus() instanceof Unit, "the army in focus");
		}
		synchronized (window()) {
			for (FieldCity city : state().getMap().findCities(1)) {
				// Under the lock every city of player 1 goes to player 0, which leaves player 1
				// without units or cities.
				city.setPlayerId(0);
			}
		}
		run("Action.SkipTurn");
		// The taken cities need production, so they come into focus one after another.
		waitUntil(() -> focus() instanceof FieldCity, "a city taken over in focus");
		// The loop ends when the focus is no longer a city, that is, once every taken city
		// produces armies.
		while (focus() instanceof FieldCity) {
			FieldCity city = (FieldCity) focus();
			run("Action.ChangeProduction");
			click(waitForWindow(CityProductionDialog.class), text("Game.Unit.Army"));
			closeWith(CityProductionDialog.class, "Button.Ok");
			waitUntil(() -> city != focus(), "the next city");
		}
		run("Action.FinishTurn");
		String won = ended("Game.EndedForPlayerDialog.GameWon.Text");
		GameEndedForPlayerDialog wonDialog = waitForWindow(GameEndedForPlayerDialog.class);
		assertTrue(onEdt(() -> texts(wonDialog)).contains(won), won);
		closeWith(GameEndedForPlayerDialog.class, "Button.Ok");
		// After the won dialog, the get-ready dialog of the new turn still has to be closed.
		closeWith(PlayerGetReadyDialog.class, "Button.Ok");
	}

	@Test
	void numpadKeysMoveTheUnitInFocusOrTheFocusOfTheMap() {
		newTutorial();
		Unit army = (Unit) focus();
		pressKey(KeyEvent.VK_NUMPAD3);
		waitUntil(() -> new PlayfieldPosition(4, 4).equals(army.getPosition()), "the army to go down right");
		// The map takes keys for the focus only once the move has ended.
		waitUntil(RunMenuTest::isAccepting, "the move to end");

		run("Action.ViewProductionMap");
		waitUntil(() -> MapViewMode.PRODUCTION == game().getMapViewMode(player()), "the production map");
		try {
			PlayfieldPosition from = game().getPositionInFocus(player());
			// On the production map the keys move the focus of the map instead of the unit:
			// NUMPAD8 up and NUMPAD4 left take (x, y) to (x - 1, y - 1).
			pressKey(KeyEvent.VK_NUMPAD8);
			pressKey(KeyEvent.VK_NUMPAD4);
			PlayfieldPosition to = new PlayfieldPosition(from.getX() - 1, from.getY() - 1);
			waitUntil(() -> to.equals(game().getPositionInFocus(player())), "the focus up and left");
			// The army has stayed where its move took it.
			assertEquals(new PlayfieldPosition(4, 4), army.getPosition());
		} finally {
			run("Action.ViewNormalMap");
		}
	}

	/**
	 * The move keys per topology (HEXAGON_H has none): from the player's city, each key of the bundle that works
	 * flies a fighter of its own to another neighbour of the city.
	 */
	@Test
	void numpadKeysLeadToTheNeighboursOfEveryTopology() {
		// Each topology gets a new 20 by 20 game with standard rules, started from the title.
		for (TopologyMode topology : new TopologyMode[] { TopologyMode.SQUARE8, TopologyMode.SQUARE4, TopologyMode.HEXAGON }) {
			toTitle();
			startFullGame(20, 20, RulesComplexity.STANDARD, topology, "Keys", "Anna");
			PlayfieldPosition from = ownCity().getPosition();
			GameProperties props = game().getGameProperties();
			Set<PlayfieldPosition> neighbours = new HashSet<>();
			// The expected neighbours are the city's position wrapped one step in each direction
			// the topology allows.
			for (DigitalJoystickDirection direction : props.getNeighborDirections(from)) {
				neighbours.add(props.wrap(from, direction));
			}
			Set<PlayfieldPosition> reached = new HashSet<>();
			for (String key : new String[] { "L", "R", "U", "D", "UL", "UR", "DL", "DR" }) {
				// A fresh fighter per key, so every key starts from the city itself.
				Unit fighter = addUnit(Templates.instance().FIGHTER);
				select(fighter);
				long step = onEdt(window()::getStep);
				// The key of each direction is read from the bundle as a KeyStroke string and
				// turned into a key code.
				pressKey(KeyStroke.getKeyStroke(window().getMessages().getString("Game.Player0" + key + ".KeyStroke")).getKeyCode());
				// More than four steps and accepted input mean that the key's move, if any, is
				// over.
				waitUntil(() -> onEdt(window()::getStep) > step + 4 && isAccepting(), "the key " + key);
				PlayfieldPosition to = fighter.getPosition();
				// A key without meaning in this topology leaves the fighter in the city; every key
				// that moves it must reach a neighbour not reached before.
				if (!from.equals(to)) {
					assertTrue(neighbours.contains(to), topology + " " + from + " key " + key + " -> " + to);
					assertTrue(reached.add(to), topology + " " + from + " twice to " + to);
				}
			}
			// Together the keys reach every neighbour, no more and no fewer.
			assertEquals(neighbours, reached, topology + " " + from);
		}
	}

	@Test
	void producedUnitIsNamedAndMayLeadToTheProductionDialog() {
		newTutorial();
		FieldCity city = ownCity();
		boolean isNamingFirst = false;
		for (int turn = 1; null == findShowing(NamingDialog.class); turn++) {
			// Turn 6 is the last allowed: an army must be made within five finished turns.
			assertTrue(turn <= 6, "an army within five turns");
			run("Action.SkipTurn");
			run("Action.FinishTurn");
			// When the computer's turn is over before the window has heard of its start, the window shows the unit
			// made in the player's new turn before the get-ready dialog of that turn.
			waitUntil(() -> null != findShowing(PlayerGetReadyDialog.class) || null != findShowing(NamingDialog.class),
					"the next turn");
			// Records which dialog came first, since the get-ready dialog is then still to be
			// closed after the naming.
			isNamingFirst = null != findShowing(NamingDialog.class);
			if (!isNamingFirst) {
				closeWith(PlayerGetReadyDialog.class, "Button.Ok");
				// Either the new unit asks for its name or, without one yet, a unit is in focus
				// for the next round.
				waitUntil(() -> null != findShowing(NamingDialog.class) || focus() instanceof Unit, "a unit to name or move");
			}
		}
		NamingDialog naming = findShowing(NamingDialog.class);
		// The naming dialog names the city that made the unit.
		assertTrue(onEdt(() -> texts(naming)).contains(city.getNickName()), "the city is named");
		onEdt(() -> find(naming, JTextField.class).setText("Charlie"));
		// The naming dialog's Change Production button leads to the city's production dialog.
		click(naming, text("Action.ChangeProduction"));
		click(waitForWindow(CityProductionDialog.class), text("Game.Unit.Destroyer"));
		closeWith(CityProductionDialog.class, "Button.Ok");
		waitForClosed(NamingDialog.class);
		// When naming came first, the turn's get-ready dialog is still waiting.
		if (isNamingFirst) {
			closeWith(PlayerGetReadyDialog.class, "Button.Ok");
		}
		waitUntil(() -> Templates.instance().DESTROYER == city.getUnitInProduction(), "destroyers in production");
		assertTrue(unitsOf(0).stream().anyMatch(u -> "Charlie".equals(u.getNickName())), "the new army is named");
		// the report is given once: no second naming dialog comes up
		long step = onEdt(window()::getStep);
		// More than three steps pass with no naming dialog, so the unit's report is not shown
		// twice.
		waitUntil(() -> onEdt(window()::getStep) > step + 3, "some steps");
		assertNull(findShowing(NamingDialog.class));
	}

	@Test
	void movesAreAnimatedWithTheirSoundAsThePlayerViewPropertiesSay() {
		newTutorial();
		Unit first = (Unit) focus();
		Unit second = addUnit(Templates.instance().ARMY);
		click(window(), text("Action.SoundOnOff"));
		waitUntil(window()::isSoundOn, "sound on");
		try {
			setSounds(null);
			int starts = StandInAudio.STARTS.get();
			pressKey(KeyEvent.VK_NUMPAD3);
			waitUntil(() -> second == focus() && isAccepting(), "the first move to end");
			assertEquals(starts, StandInAudio.STARTS.get(), "no sound");

			// With only MOVE on, the next move starts at least one clip.
			setSounds(SoundTypes.MOVE);
			pressKey(KeyEvent.VK_NUMPAD1);
			waitUntil(() -> null == focus() && isAccepting(), "the second move to end");
			assertTrue(StandInAudio.STARTS.get() > starts, "the move sound");
			// NUMPAD3 and NUMPAD1 sent the two armies down right and down left, to different
			// tiles.
			assertNotEquals(first.getPosition(), second.getPosition());
		} finally {
			// Sound is switched off again, the state the window starts in.
			click(window(), text("Action.SoundOnOff"));
			waitUntil(() -> !window().isSoundOn(), "sound off");
		}
	}

	// ------------------------------------------------------------------------------------------ helpers

	private static File workingDirectory() {
		// Autosaves are looked for in the working directory of the test run.
		return new File(System.getProperty("user.dir"));
	}

	/** Exits a running game and starts the tutorial; returns with the army in focus, ready for orders. */
	private static void newTutorial() {
		toTitle();
		startTutorial();
		// The tutorial is ready once its army is in focus and the map takes input.
		waitUntil(() -> focus() instanceof Unit && isAccepting(), "the army in focus");
	}

	private static GameFacadeProxy game() {
		return window().getGameFacadeProxy();
	}

	private static GameState state() {
		return game().getGameState();
	}

	private static int player() {
		return window().getCurrentPlayerId();
	}

	private static Commandable focus() {
		// The commandable the current player sees in focus, or null, read on the event thread.
		return onEdt(() -> game().getVisibleCommandableInFocus(player()));
	}

	private static boolean isAccepting() {
		return onEdt(() -> game().isAcceptingUserInput(player()));
	}

	private static String status() {
		return onEdt(() -> game().getStatusMessage(player()));
	}

	private static FieldCity ownCity() {
		return state().getMap().findCities(0).get(0);
	}

	private static List<Unit> unitsOf(int playerId) {
		List<Unit> result = new ArrayList<>();
		for (UnitAlike unit : state().getMap().getUnitsMap().values()) {
			if (playerId == unit.getPlayerId()) {
				// Every unit of the player is cast to Unit; anything else of that player would
				// fail the cast.
				result.add((Unit) unit);
			}
		}
		return result;
	}

	/** A unit in the player's city, as if it had been there from the start (no production report). */
	private static Unit addUnit(de.selvodor.empire.logic.CommandableTemplate template) {
		synchronized (window()) { // holds the game thread's step back
			// The unit is made in the player's first city and added with no report, as the doc
			// comment says.
			Unit unit = Unit.create(state(), template, ownCity());
			state().addUnit(null, unit);
			return unit;
		}
	}

	/** The autosave the next finished turn writes. */
	private static File autosaveFile() {
		GameProperties props = game().getGameProperties();
		// Time stamp of the game as yyyy-MM-dd-HHmmss, game name, turn padded to five digits and
		// player id: turn 1 of player 0 ends in -00001-0.svg.
		String name = new SimpleDateFormat("yyyy-MM-dd-HHmmss").format(new Date(props.getTimestamp())) + "-"
				+ props.getName() + "-" + String.format("%05d", game().getTurn()) + "-" + game().getCurrentPlayerId();
		return new File(workingDirectory(), name + ".svg");
	}

	private static String ended(String key) {
		// The bundle text of the given key with "Player 1" filled in.
		return window().getMessages().getString(key, null, new Object[] { "Player 1" });
	}

	private static boolean isEnabled(String key) {
		// Searches the whole window, menu bar included, for the button with the key's text.
		return onEdt(() -> findButton(window(), text(key)).isEnabled());
	}

	/** Chooses a Run menu item once it is enabled. */
	private static void run(String key) {
		AbstractButton item = onEdt(() -> findButton(window(), text(key)));
		// A missing item fails at once instead of in the wait.
		assertNotNull(item, key);
		waitUntil(() -> onEdt(item::isEnabled), key + " enabled");
		// The click is posted, so run returns before the action has happened.
		later(item::doClick);
	}

	/** A click on the map tile as the mouse gives it (once a move shown has ended); it may open a popup or a dialog. */
	private static void clickMap(PlayfieldPosition position) {
		// Clicks before a shown move has ended would not be taken, so the helper waits.
		waitUntil(RunMenuTest::isAccepting, "the map to take clicks");
		EmpireMainCanvas canvas = onEdt(() -> find(window(), EmpireMainCanvas.class));
		// The tile's position is turned into a point on the canvas.
		Point p = onEdt(() -> canvas.map2canvas(position, true));
		// The click is sent straight to the canvas as a left button single click, with no mouse
		// press or release before it.
		later(() -> canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
				0, p.x, p.y, 1, false, MouseEvent.BUTTON1)));
	}

	/** Chooses the item of the map's popup menu. */
	private static void popup(String text) {
		// Waits until a popup item with exactly this text is showing.
		BooleanSupplier shown = () -> null != onEdt(() -> popupItem(text));
		waitUntil(shown, "the popup item " + text);
		JMenuItem item = onEdt(() -> popupItem(text));
		later(() -> {
			// Clearing the selected path closes the open popup as a real choice would; doClick
			// then fires the item.
			MenuSelectionManager.defaultManager().clearSelectedPath();
			item.doClick();
		});
	}

	private static JMenuItem popupItem(String text) {
		for (Window w : Window.getWindows()) {
			if (w.isShowing()) {
				for (JPopupMenu menu : findAll(w, JPopupMenu.class)) {
					// Only popups opened by the map canvas are searched.
					if (menu.isShowing() && menu.getInvoker() instanceof EmpireMainCanvas) {
						for (JMenuItem item : findAll(menu, JMenuItem.class)) {
							if (text.equals(item.getText())) {
								return item;
							}
						}
					}
				}
			}
		}
		return null;
	}

	/** Puts the focus on an own commandable through the map's popup ("Select unit"); it keeps it. */
	private static void select(Commandable commandable) {
		clickMap(commandable.getPosition());
		// The popup item carries the bundle's text for the commandable's name.
		popup(window().getMessages().getString(commandable.getName()));
		waitUntil(() -> commandable == focus(), commandable + " in focus");
		long step = onEdt(window()::getStep);
		// More than two steps must pass with the commandable still in focus, so the game has not
		// moved the focus on.
		waitUntil(() -> onEdt(window()::getStep) > step + 2, "some steps");
		assertSame(commandable, focus(), "kept in focus");
	}

	/** The player's view plays the sounds of the given type only (none for null). */
	private static void setSounds(SoundTypes on) {
		// A clone is changed and handed back through setGameViewProperties, so the view's own
		// properties change only there.
		GameViewProperties props = onEdt(() -> game().getGameViewProperties(player()).clone());
		for (SoundTypes type : SoundTypes.values()) {
			// Each sound type is switched on only when it is the given one; null matches none, so
			// all are off.
			props.setPlayingSounds(type.ordinal(), type == on);
		}
		onEdt(() -> game().setGameViewProperties(player(), props));
	}

	/** The texts a dialog shows, one a line. */
	private static String texts(Container container) {
		StringBuilder sb = new StringBuilder();
		for (Component c : findAll(container, Component.class)) {
			// Labels and text components count, text fields do not, so typed input such as a name
			// is left out.
			String s = c instanceof JLabel ? ((JLabel) c).getText()
					: c instanceof JTextComponent && !(c instanceof JTextField) ? ((JTextComponent) c).getText() : null;
			if (null != s && !s.isEmpty()) {
				// Empty texts are skipped, and lines are joined by a newline with none at the end.
				sb.append(sb.length() > 0 ? "\n" : "").append(s);
			}
		}
		return sb.toString();
	}
}
