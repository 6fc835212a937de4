/*
 * Transient order that resets a commandable's seen-enemies flag and then raises a game
 * notification with its key, returning no move result; it cannot be marshalled or unmarshalled.
 */
package de.selvodor.empire.logic;

import de.selvodor.tools.Marshaller;

/**
 * reset alarm status of a unit.
 */
public class OrderClearAlerts extends Order {

	private static final long serialVersionUID = 1L;
	private static final OrderTemplate TEMPLATE = OrderTemplate.CLEAR_ALERTS;

	public OrderClearAlerts(GameState gameState, Commandable commandable) {
		super(gameState, commandable, TEMPLATE);
	}

	OrderClearAlerts(GameState gameState, Commandable commandable, Marshaller marshaller) {
		super(gameState, commandable, TEMPLATE, marshaller);
		throw new IllegalStateException("This is a transient order that is executed immediatly.");
	}

	@Override
	public void marshal(Marshaller marshaller) {
		throw new IllegalStateException("This is a transient order that is executed immediatly.");
	}

	@Override
	public MoveResult evaluate(boolean checkMovement) {
		// The flag is reset before the notification, so the event is raised only after the state
		// has changed.
		getCommandable().setSeenEnemiesLately(false);
		getGameView().setGameNotificationEvent(GameNotification.MASK_ORDERS, getCommandable().getKey());
		return null;
	}

}
