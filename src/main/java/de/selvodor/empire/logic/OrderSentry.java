package de.selvodor.empire.logic;

import de.selvodor.tools.Marshaller;

/**
 * Keeps a unit idle: it never moves and the order never completes by itself.
 */
public class OrderSentry extends Order {


	private static final long serialVersionUID = 1L;

	private static final OrderTemplate TEMPLATE = OrderTemplate.SENTRY;


	/**
	 * Constructor for normal runtime use.
	 * 
	 * @param gameState the game state
	 * @param commandable the unit
	 */
	public OrderSentry(GameState gameState, Commandable commandable) {
		super(gameState, commandable, TEMPLATE);
	}
	

	// for demarshalling
	OrderSentry(GameState gameState, Commandable commandable, Marshaller marshaller) {
		super(gameState, commandable, TEMPLATE, marshaller);
	}

	
	public void marshal(Marshaller marshaller) {
		super.marshal(marshaller);
	}

	public MoveResult evaluate(boolean allowFight) {
		return null;
	}
	
	public boolean isFulfilled() {
		return false;
	}

}
