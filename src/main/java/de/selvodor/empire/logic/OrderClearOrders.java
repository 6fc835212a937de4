/*
 * Transient order that removes whatever order a commandable currently holds and returns no move
 * result; marshalling in either direction throws IllegalStateException.
 */
package de.selvodor.empire.logic;

import de.selvodor.tools.Marshaller;

/**
 * clear orders of a commandable.
 */
public class OrderClearOrders extends Order {

	private static final long serialVersionUID = 1L;
	private static final OrderTemplate TEMPLATE = OrderTemplate.CLEAR_ORDERS;

	public OrderClearOrders(GameState gameState, Commandable commandable) {
		super(gameState, commandable, TEMPLATE);
	}

	OrderClearOrders(GameState gameState, Commandable commandable, Marshaller marshaller) {
		super(gameState, commandable, TEMPLATE, marshaller);
		throw new IllegalStateException("This is a transient order that is executed immediatly.");
	}

	@Override
	public void marshal(Marshaller marshaller) {
		throw new IllegalStateException("This is a transient order that is executed immediatly.");
	}

	@Override
	public MoveResult evaluate(boolean checkMovement) {
		// Nothing is put in its place, so the commandable is left with no order at all.
		getCommandable().setOrder(null);
		return null;
	}

}
