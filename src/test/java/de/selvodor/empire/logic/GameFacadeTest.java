package de.selvodor.empire.logic;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.selvodor.tools.Marshaller;
import de.selvodor.tools.Messages;
import de.selvodor.tools.PlayfieldPosition;

/**
 * The game logic through GameFacade, as the window (the observer of the human players) and its game thread use it.
 */
class GameFacadeTest {

	/** Stands in for the window: the human players' observer, with the program's message bundle. */
	static class TestObserver implements GameObserver {
		final Messages messages = new Messages("de.selvodor.empire.logic.messages", "Empire", "v1.1", "", "", "",
				Messages.DEFAULT_LOCALES, "en", 1);

		public void notifyGameNotification(int playerId, GameNotification notification) {
		}

		public void notifyUnitProduced(int playerId, FieldCity city, Unit newUnit) {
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
	void failedSaveOrLoadKeepsTheGame(@TempDir Path dir) {
		File file = dir.resolve("game." + GameFacade.SAVED_GAME_FILE_EXTENSION).toFile();
		assertFalse(facade.saveGame(observer, file), "no game, nothing to save");
		createTutorial();
		GameState game = state();
		assertFalse(facade.loadGame(observer, file));
		assertSame(game, state(), "a failed load keeps the game");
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

	/**
	 * With the neutral city of its island taken and no fog, the rules give the computer player's cities no
	 * production order when they have produced a unit: they go on with their production.
	 */
	@Test
	void computerCitiesWithoutAProductionRuleGoOnProducing() {
		createTutorial();
		((FieldCity) state().getMap().getAt(new PlayfieldPosition(15, 4))).setPlayerId(1);
		int commandables = state().findCommandables(1).size();
		play(() -> state().findCommandables(1).size() > commandables + 1, 30);
	}

	/** The computer player's city keeps the unit its rule chose: armies, for the neutral city on its island. */
	@Test
	void computerCitiesProduceWhatTheirRuleChose() {
		createTutorial();
		Unit army = ownUnit(1, Templates.instance().ARMY);
		army.setOrder(new OrderSentry(state(), army)); // the neutral city stays neutral
		FieldCity city = state().getMap().findCities(1).get(0);
		int commandables = state().findCommandables(1).size();
		play(() -> state().findCommandables(1).size() > commandables, 30);
		int turn = state().getTurn();
		play(() -> state().getTurn() > turn, 31); // the computer player is told of its unit when it moves on
		assertEquals(Templates.instance().ARMY, city.getUnitInProduction());
	}

	/** A city keeps its key when it changes hands, and two cities have two keys, in hashed collections too. */
	@Test
	void cityKeysTellCitiesApartWhateverTheirOwner() {
		createTutorial();
		FieldCity city = state().getMap().findCities(15).get(0);
		CommandableKey neutral = city.getKey();
		city.setPlayerId(0);
		assertEquals(neutral, city.getKey());
		assertEquals(neutral.hashCode(), city.getKey().hashCode());
		assertNotEquals(neutral, state().getMap().findCities(15).get(0).getKey());
	}

	/** Path planning seeds every target it is given, not only the first. */
	@Test
	void everyTargetGivenIsSeeded() {
		createTutorial();
		Unit army = ownUnit(0, Templates.instance().ARMY);
		army.calculateForwardRating(StepRatingPurpose.NORMAL);
		List<FieldAlike> targets = Arrays.asList(state().getMap().getAt(new PlayfieldPosition(4, 4)),
				state().getMap().getAt(new PlayfieldPosition(2, 3)));
		assertTrue(army.setTargetSeeds(targets));
		for (FieldAlike target : targets) {
			assertTrue(army.getStepRating(target.getPosition()).isOnShortestPath(), target.getPosition().toString());
		}
	}

	/** A unit written without a field, as one made without a source, is read back without one. */
	@Test
	void unitWithoutAFieldIsReadBackWithoutOne() {
		createTutorial();
		Marshaller out = new Marshaller();
		Unit.create(state(), 0, Templates.instance().ARMY).marshal(out);
		assertNull(Unit.create(state(), new Marshaller(out.toByteArray())).getField());
	}
}
