package de.selvodor.empire.logic;

import de.selvodor.tools.Marshaller;

/**
 * This order skips the move of a unit.
 * 
 * This is a transient order that doesn't
 * need to be saved.
 */
public class OrderSkipMove extends Order {


	private static final long serialVersionUID = 1L;

	private static final OrderTemplate TEMPLATE = OrderTemplate.SKIP_MOVE;


	/**
	 * Constructor for normal runtime use.
	 * 
	 * @param gameState the game state
	 * @param unit the unit
	 */
	public OrderSkipMove(GameState gameState, Commandable unit) {
		super(gameState, unit, TEMPLATE);
	}
	

	// for demarshalling
	OrderSkipMove(GameState gameState, Commandable commandable, Marshaller marshaller) {
		super(gameState, commandable, TEMPLATE, marshaller);
		// This order is executed right away and is never saved, so demarshalling it is an illegal
		// state.
		throw new IllegalStateException("This is a transient order that is executed immediatly.");
	}

	
	public void marshal(Marshaller marshaller) {
		throw new IllegalStateException("This is a transient order that is executed immediatly.");
	}

	public MoveResult evaluate(boolean allowFight) {
		Unit unit = (Unit) getCommandable();
		// Skipping is handled entirely by the unit.
		return unit.skipMove();
	}

}
