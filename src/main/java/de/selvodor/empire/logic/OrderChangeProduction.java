/*
 * Transient order for a city: evaluating it raises a game notification carrying the city's key and
 * returns no move result. Marshalling it or rebuilding it from a marshaller throws
 * IllegalStateException, so it only exists until it is executed.
 */
package de.selvodor.empire.logic;

import de.selvodor.tools.Marshaller;

/**
 * The Class OrderChangeProduction.
 */
public class OrderChangeProduction extends Order {

	private static final long serialVersionUID = 1L;
	private static final OrderTemplate TEMPLATE = OrderTemplate.CHANGE_PRODUCTION;
	/**
	 * Starts as the UNDEFINED template and is changed or read only through the package-private
	 * accessors below.
	 */
	private CommandableTemplate unitToProduce;
	
	public OrderChangeProduction(GameState gameState, Commandable commandable) {
		super(gameState, commandable, TEMPLATE);
		this.unitToProduce = Templates.instance().UNDEFINED;
	}

	OrderChangeProduction(GameState gameState, Commandable commandable, Marshaller marshaller) {
		super(gameState, commandable, TEMPLATE, marshaller);
		throw new IllegalStateException("This is a transient order that is executed immediatly.");
	}

	@Override
	public void marshal(Marshaller marshaller) {
		throw new IllegalStateException("This is a transient order that is executed immediatly.");
	}

	@Override
	public MoveResult evaluate(boolean checkMovement) {
		// The cast requires the commandable to be a FieldCity; any other type throws
		// ClassCastException here.
		getGameView().setGameNotificationEvent(GameNotification.MASK_CHANGE_PROD_REQ, ((FieldCity) getCommandable()).getKey());
		return null;
	}

	void setUnitToProduce(CommandableTemplate unitToProduce) {
		this.unitToProduce = unitToProduce;
	}

	CommandableTemplate getUnitToProduce() {
		return this.unitToProduce;
	}
}
