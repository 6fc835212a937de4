/*
 * Builds a tutorial game, orders player 0's army in focus towards a field, and steps the game
 * until a notification carries an animated move. Three messages, a game notification, a
 * unit-produced notification and a step notification, are each written to bytes and rebuilt
 * against player 0's game view. The checks show that a rebuilt message keeps its type, and that
 * its unused fields come back null. They also show that references are resolved back to the
 * objects already in the view.
 */
package de.selvodor.empire.middleware;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import de.selvodor.empire.logic.FieldCity;
import de.selvodor.empire.logic.GameFacade;
import de.selvodor.empire.logic.GameNotification;
import de.selvodor.empire.logic.GameObserver;
import de.selvodor.empire.logic.GameProperties;
import de.selvodor.empire.logic.GameView;
import de.selvodor.empire.logic.Order;
import de.selvodor.empire.logic.ProcessorSpeedType;
import de.selvodor.empire.logic.Unit;
import de.selvodor.tools.Marshaller;
import de.selvodor.tools.Messages;
import de.selvodor.tools.PlayfieldPosition;

/** A message is marshalled and rebuilt from its bytes against a game view. */
class EmpireMessageTest {

	/** The observer of the human player, as the window is; it keeps what it is told. */
	private final List<GameNotification> notifications = new ArrayList<>();
	/**
	 * Every notification is appended to the shared list, which the test then scans for the
	 * animated move.
	 */
	private final GameObserver observer = new GameObserver() {
		private final Messages messages = new Messages("de.selvodor.empire.logic.messages", "Empire", "v1.1", "", "",
				"", Messages.DEFAULT_LOCALES, "en", 1);

		public void notifyGameNotification(int playerId, GameNotification notification) {
			notifications.add(notification);
		}

		public void notifyUnitProduced(int playerId, FieldCity city, Unit unit) {
		}

		public void step(int playerId) {
		}

		public Messages getMessages() {
			return messages;
		}
	};

	/**
	 * The view is what lets the rebuilt message point at existing units and cities instead of new
	 * ones.
	 */
	private static EmpireMessage roundTrip(EmpireMessage message, GameView view) {
		Marshaller out = new Marshaller();
		out.writeMarshallable(message);
		return new EmpireMessage(new Marshaller(out.toByteArray()), view);
	}

	/** The text of a notification without the identity of the object. */
	private static String content(GameNotification notification) {
		// Cuts everything before the first '(', so two notifications with equal content compare
		// equal even though they are different objects; the text must contain '('.
		String text = notification.toString();
		return text.substring(text.indexOf('('));
	}

	@Test
	void messagesAreRebuiltFromTheirBytes() {
		GameFacade facade = new GameFacade();
		assertNotEquals(GameFacade.FAILED,
				facade.createGame(observer, 0, new GameProperties(), GameFacade.TUTORIAL_LEVEL_DEFAULT));
		facade.clearGetReady(0);
		Unit army = (Unit) facade.getVisibleCommandableInFocus(0);
		FieldCity city = facade.getGameState().getMap().findCities(0).get(0);
		Order order = facade.getMoveOrAttackOrder(army, new PlayfieldPosition(5, 3));
		assertTrue(facade.onActionSelectOrderMakesSense(0, order));
		facade.setOrder(0, order);
		// the window's game thread steps player 0 until the first step of the army is animated
		GameNotification animated = null;
		// Up to 100 steps; the whole list is rescanned after each step, and the last animated
		// notification found is kept.
		for (int i = 0; i < 100 && null == animated; i++) {
			facade.step(0, ProcessorSpeedType.FAST);
			for (GameNotification n : notifications) {
				if (null != n.getAnimationMoveResult()) {
					animated = n;
				}
			}
		}
		assertNotNull(animated, "the move of the army is animated");
		GameView view = facade.getGameState().getGameView(0);

		EmpireMessage game = roundTrip(EmpireMessage.createGameNotification(0, animated), view);
		assertEquals(EmpireMessage.MSGTYPE.GAME_NOTIFICATION, game.msgType);
		assertEquals(content(animated), content(game.gameNotification));
		// The rebuilt move result refers to the very same army object, resolved through the view.
		assertSame(army, game.gameNotification.getAnimationMoveResult().getUnit());
		assertNull(game.city);
		assertNull(game.unit);

		// The city comes back as the same object, while the unit is compared by key, position,
		// steps left and order text, not by identity.
		EmpireMessage produced = roundTrip(EmpireMessage.createUnitProducedNotification(0, city, army), view);
		assertEquals(EmpireMessage.MSGTYPE.UNIT_PRODUCED_NOTIFICATION, produced.msgType);
		assertNull(produced.gameNotification);
		assertSame(city, produced.city);
		assertEquals(army.getKey(), produced.unit.getKey());
		assertEquals(army.getPosition(), produced.unit.getPosition());
		assertEquals(army.getStepsLeftThisTurn(), produced.unit.getStepsLeftThisTurn());
		assertEquals(String.valueOf(army.getOrder()), String.valueOf(produced.unit.getOrder()));
		// After only its first animated step the army still holds its move order, so the order
		// comparison above is not just null against null.
		assertNotNull(produced.unit.getOrder(), "the army is still on its way");

		// A step notification carries no payload, so all three fields come back null.
		EmpireMessage step = roundTrip(EmpireMessage.createStepNotification(), view);
		assertEquals(EmpireMessage.MSGTYPE.STEP_NOTIFICATION, step.msgType);
		assertNull(step.gameNotification);
		assertNull(step.city);
		assertNull(step.unit);
	}
}
