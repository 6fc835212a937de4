package de.selvodor.empire.logic;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.selvodor.tools.Messages;
import de.selvodor.tools.PlayfieldPosition;

/**
 * The logic jobs through GameFacade, as the window (the observer of the human players) and its game thread use it.
 */
class GameFacadeTest {

	/** Stands in for the window: the human players' observer, with the program's message bundle. */
	static class TestObserver implements GameObserver {
		final Messages messages = new Messages("de.selvodor.empire.logic.messages", "Empire", "v1.1", "", "", "",
				Messages.DEFAULT_LOCALES, "en", 1);
		int unitsProduced;

		public void notifyGameNotification(int playerId, GameNotification notification) {
		}

		public void notifyUnitProduced(int playerId, FieldCity city, Unit newUnit) {
			unitsProduced++;
		}

		public void step(int playerId) {
		}

		public Messages getMessages() {
			return messages;
		}
	}

	private final TestObserver observer = new TestObserver();
	private final GameFacade facade = new GameFacade();

	/** A random game (default size, quick start) of human player 0 against computer players 1 and 2. */
	private void createGame(RulesComplexity rules) {
		GameProperties props = new GameProperties();
		props.setRulesComplexity(rules);
		props.getPlayers()[1].setPlayerTypeId(PlayerType.COMPUTER_SIMPLE.id);
		props.getPlayers()[2].setPlayerTypeId(PlayerType.COMPUTER_SIMPLE.id);
		assertNotEquals(GameFacade.FAILED, facade.createGame(observer, 0, props, GameFacade.TUTORIAL_LEVEL_NONE));
	}

	private void createTutorial() {
		assertNotEquals(GameFacade.FAILED,
				facade.createGame(observer, 0, new GameProperties(), GameFacade.TUTORIAL_LEVEL_DEFAULT));
	}

	private GameState state() {
		return facade.getGameState();
	}

	/**
	 * The window's game thread while it shows human player 0 (EmpireMainWindow.step): the computer players are
	 * stepped through stepIfNot; player 0 clicks the get-ready dialog away and finishes its turn at once.
	 */
	private void play(BooleanSupplier until, int maxTurn) {
		while (!until.getAsBoolean()) {
			assertFalse(state().hasGameEnded(), "game ended in turn " + state().getTurn());
			assertTrue(state().getTurn() <= maxTurn, "still not there in turn " + maxTurn);
			if (0 == state().getCurrentPlayerId()) {
				facade.clearGetReady(0);
				assertTrue(facade.finishTurn(0));
			} else {
				facade.stepIfNot(0, ProcessorSpeedType.FAST);
			}
		}
	}

	/** The window steps human player 0 (a move of the unit in focus per step) until the condition holds. */
	private void stepPlayer0(BooleanSupplier until) {
		for (int i = 0; !until.getAsBoolean(); i++) {
			assertTrue(i < 10000, "player 0 did not get there");
			facade.step(0, ProcessorSpeedType.FAST);
		}
	}

	private Unit ownUnit(int playerId, CommandableTemplate template) {
		for (Commandable c : state().findCommandables(playerId)) {
			if (c instanceof Unit && ((Unit) c).getUnitTemplate() == template) {
				return (Unit) c;
			}
		}
		throw new AssertionError("player " + playerId + " has no " + template.getNameKey());
	}

	/** Gives the order to the unit as the window does for a key or a menu action (onActionSelect). */
	private void order(Unit unit, Order order) {
		if (null == order.getCommandable()) {
			order.setGameState(state()); // what the window's onGameChanged does for its generic orders
		}
		facade.nextCommandable(unit.getPlayerId(), unit);
		assertTrue(facade.onActionSelectOrderMakesSense(unit.getPlayerId(), order), String.valueOf(order));
		facade.setOrder(unit.getPlayerId(), order);
	}

	/** Moves the tutorial army of player 0 one step east, out of its city, as the numeric-pad key does. */
	private Unit moveTutorialArmyOutOfCity() {
		Unit army = ownUnit(0, Templates.instance().ARMY);
		PlayfieldPosition target = new PlayfieldPosition(4, 3);
		order(army, facade.getMoveOrAttackOrder(army, target));
		stepPlayer0(() -> army.getPosition().equals(target) && null == state().getGameView(0).getCurrentAnimation());
		return army;
	}

	private static boolean hasFought(GameState state, int playerId) {
		for (LogbookEntry entry : state.getGameView(playerId).getLogbook()) {
			if (null != entry.moveResult && 0 != (entry.moveResult.getResultMask() & MoveResult.MOVE_MASK_FIGHTING)) {
				return true;
			}
		}
		return false;
	}

	/** Every commandable (cities and units) by its key text: owner, position and template. */
	private static Map<String, String> commandables(GameState state) {
		Map<String, String> result = new TreeMap<>();
		for (Player player : state.getProperties().getPlayers()) {
			for (Commandable c : state.findCommandables(player.getId())) {
				result.put(c.getKey().toString(), c.getPlayerId() + "@" + c.getPosition() + " " + c.getName());
			}
		}
		for (FieldCity city : state.getMap().findCities(15)) {
			result.put(city.getKey().toString(), "15@" + city.getPosition());
		}
		return result;
	}

	private static int countExplored(GameMap map) {
		int cnt = 0;
		GameProperties props = map.getProperties();
		for (int x = 0; x < props.getSize().getWidth(); x++) {
			for (int y = props.getYMin(x); y < props.getYMax(x); y++) {
				if (!map.getAt(x, y).isUnexplored()) {
					cnt++;
				}
			}
		}
		return cnt;
	}

	@Test
	void createsRandomAndTutorialGames() {
		assertTrue(0 < facade.createGame(observer, 0, new GameProperties(), GameFacade.TUTORIAL_LEVEL_NONE));
		assertEquals(1, state().getTurn());
		assertEquals(0, state().getCurrentPlayerId());
		for (int id = 0; id < 2; id++) {
			assertEquals(1, state().getMap().findCities(id).size(), "start city of player " + id);
			assertTrue(state().findCommandables(id).size() > 1, "quick start units of player " + id);
		}
		assertEquals(0, state().getMap().findCities(2).size(), "player 2 takes no part");
		assertTrue(state().getGameView(0).isGetReady());
		assertEquals(GameFacade.PlayerGetReadyMessage.FirstTurn, facade.getPlayerReadyMessage(0));

		createTutorial();
		assertEquals("Tutorial", facade.getGameProperties().getName());
		assertEquals(1, state().getTurn());
		assertEquals(0, state().getCurrentPlayerId());
		assertTrue(state().getPlayer(0).isHumanPlayer());
		assertTrue(state().getPlayer(1).isComputerPlayer());
		assertEquals(List.of(new PlayfieldPosition(3, 3)), positionsOf(state().getMap().findCities(0)));
		assertEquals(List.of(new PlayfieldPosition(14, 6)), positionsOf(state().getMap().findCities(1)));
		assertEquals(new PlayfieldPosition(3, 3), ownUnit(0, Templates.instance().ARMY).getPosition());
		facade.clearGetReady(0);
		assertSame(ownUnit(0, Templates.instance().ARMY), facade.getVisibleCommandableInFocus(0));
	}

	private static List<PlayfieldPosition> positionsOf(List<FieldCity> cities) {
		List<PlayfieldPosition> result = new ArrayList<>();
		for (FieldCity city : cities) {
			result.add(city.getPosition());
		}
		return result;
	}

	@Test
	void computerPlayersPlayTurnsWithProductionMovesAndFights() {
		createGame(RulesComplexity.STANDARD);
		FieldCity home = state().getMap().findCities(0).get(0);
		facade.setCityProduction(0, home.getKey(), Templates.instance().ARMY, true);
		int armyTurns = home.getTurnsToProduce();
		int unitsOfPlayer0 = state().findCommandables(0).size();
		Map<String, String> start = commandables(state());

		play(() -> state().getTurn() > 1 + armyTurns && (hasFought(state(), 1) || hasFought(state(), 2)), 40);

		assertTrue(observer.unitsProduced > 0, "the window is told of the army produced");
		assertTrue(state().findCommandables(0).size() > unitsOfPlayer0, "an army came out of the city");
		Map<String, String> now = commandables(state());
		int moved = 0;
		for (Map.Entry<String, String> e : start.entrySet()) {
			String key = e.getKey();
			if (e.getValue().startsWith("1@") || e.getValue().startsWith("2@")) {
				if (now.containsKey(key) && !now.get(key).equals(e.getValue())) {
					moved++;
				}
			}
		}
		assertTrue(moved > 0, "computer units moved");
	}

	@Test
	void savedGameLoadsBackAndPlaysOn(@TempDir Path dir) {
		File file = dir.resolve("game." + GameFacade.SAVED_GAME_FILE_EXTENSION).toFile();
		assertFalse(facade.saveGame(observer, file), "no game, nothing to save");

		createGame(RulesComplexity.STANDARD);
		play(() -> state().getTurn() == 3 && 0 == state().getCurrentPlayerId(), 3);
		GameState saved = state();
		Map<String, String> before = commandables(saved);
		int logbook = saved.getGameView(1).getLogbook().size();
		assertTrue(facade.saveGame(observer, file));

		assertTrue(facade.loadGame(observer, file));
		GameState loaded = state();
		assertNotSame(saved, loaded);
		assertEquals(3, loaded.getTurn());
		assertEquals(0, loaded.getCurrentPlayerId());
		assertEquals(before, commandables(loaded));
		assertEquals(logbook, loaded.getGameView(1).getLogbook().size());
		assertEquals(countExplored(saved.getGameView(1).getPlayerMap()), countExplored(loaded.getGameView(1).getPlayerMap()));

		// the loaded game goes on where it was saved
		play(() -> state().getTurn() == 4, 4);

		assertFalse(facade.loadGame(observer, dir.resolve("missing.svg").toFile()));
		assertSame(loaded, state(), "a failed load keeps the game");
	}

	@Test
	void fogOfWarHidesWhatThePlayerHasNotSeen() {
		createGame(RulesComplexity.STANDARD);
		facade.clearGetReady(0);
		GameMap view0 = state().getGameView(0).getPlayerMap();
		FieldCity city1 = state().getMap().findCities(1).get(0);
		assertTrue(view0.getAt(city1.getPosition()).isUnexplored(), "the city of player 1 is not seen");
		for (UnitAlike unit : view0.getUnits()) {
			assertEquals(0, unit.getPlayerId(), "player 0 knows only its own units");
		}
		FieldCity home = state().getMap().findCities(0).get(0);
		assertTrue(view0.getAt(home.getPosition()).isCity());
		int explored = countExplored(view0);

		Unit fighter = ownUnit(0, Templates.instance().FIGHTER);
		facade.nextCommandable(0, fighter);
		Order flight = null;
		for (FieldAlike field : state().getMap().getAllFieldsInAirDistance(state().getMap().getAt(home.getPosition()), 4, false, 0)) {
			Order order = facade.getMoveOrAttackOrder(fighter, field.getPosition());
			if (null == flight && facade.onActionSelectOrderMakesSense(0, order)) {
				flight = order;
			}
		}
		assertNotNull(flight, "somewhere to fly to");
		order(fighter, flight);
		stepPlayer0(() -> null == state().getGameView(0).getCurrentAnimation()
				&& (null == fighter.getOrder() || fighter.isSkippingThisTurn() || 0 == fighter.getStepsLeftThisTurn()));
		PlayfieldPosition target = fighter.getPosition();
		assertNotEquals(home.getPosition(), target, "the fighter flew off");

		assertFalse(view0.getAt(target).isUnexplored(), "the view is updated after the move");
		assertTrue(countExplored(view0) > explored);
	}

	@Test
	void finishTurnIsAllowedOnlyWhenNothingNeedsOrders() {
		createTutorial();
		assertFalse(facade.isFinishTurnEnabled(0), "the get-ready dialog is still up");
		facade.clearGetReady(0);
		assertFalse(facade.isFinishTurnEnabled(0), "the army has not moved yet");
		assertFalse(facade.isFinishTurnEnabled(1), "not the turn of player 1");
		Unit army = moveTutorialArmyOutOfCity();
		assertTrue(facade.isFinishTurnEnabled(0), "the army has used its step");

		assertTrue(facade.finishTurn(0));
		play(() -> 0 == state().getCurrentPlayerId(), 2);
		assertEquals(2, state().getTurn());
		assertFalse(facade.isFinishTurnEnabled(0), "the get-ready dialog of turn 2");
		facade.clearGetReady(0);
		assertFalse(facade.isFinishTurnEnabled(0), "the army may move again");
		order(army, Order.createGenericOrder(OrderTemplate.TYPE_SENTRY));
		assertTrue(facade.isFinishTurnEnabled(0), "the army is on sentry");
	}

	@Test
	void orderOptionsAreThoseOfTheUnitAtItsOwnTileOnly() {
		createTutorial();
		facade.clearGetReady(0);
		Unit army = ownUnit(0, Templates.instance().ARMY);
		FieldCity home = state().getMap().findCities(0).get(0);
		facade.nextCommandable(0, army);

		GameFacade.UserMapTileContextOptions own = facade.collectMapTileContextOptions(0, army.getPosition());
		assertTrue(templates(own.orders).contains(OrderTemplate.TYPE_SKIP_MOVE), "own tile: " + templates(own.orders));
		assertFalse(templates(own.orders).contains(OrderTemplate.TYPE_SENTRY), "no sentry in a city");
		assertFalse(templates(own.orders).contains(OrderTemplate.TYPE_GOTO), "no going where it is");
		assertEquals(List.of(home, army), own.commandables);

		GameFacade.UserMapTileContextOptions empty = facade.collectMapTileContextOptions(0, new PlayfieldPosition(2, 4));
		assertEquals(List.of(OrderTemplate.TYPE_GOTO), templates(empty.orders), "empty land: only going there");
		assertTrue(empty.commandables.isEmpty());

		GameFacade.UserMapTileContextOptions foreign = facade.collectMapTileContextOptions(0, new PlayfieldPosition(14, 6));
		for (byte type : templates(foreign.orders)) {
			assertTrue(OrderTemplate.TYPE_GOTO == type || OrderTemplate.TYPE_ATTACK == type, "foreign city: " + type);
		}
		assertTrue(foreign.commandables.isEmpty(), "none of player 0's there");

		assertTrue(facade.collectMapTileContextOptions(1, new PlayfieldPosition(14, 6)).orders.isEmpty(),
				"no orders out of turn");
	}

	private static List<Byte> templates(List<Order> orders) {
		List<Byte> result = new ArrayList<>();
		for (Order order : orders) {
			result.add(order.template.id);
		}
		return result;
	}
}
