/*
 * Transient order that disbands a unit: evaluating it uses up the unit's steps for this turn,
 * clears its order and returns a MoveResult whose result mask is set to 4. It supplies the default
 * safety question.
 */
package de.selvodor.empire.logic;

import de.selvodor.tools.Marshaller;

/**
 * The Class OrderDisband.
 */
public class OrderDisband extends Order {

	private static final long serialVersionUID = 1L;

	private static final OrderTemplate TEMPLATE = OrderTemplate.DISBAND;

	public OrderDisband(GameState gameState, Commandable commandable) {
		super(gameState, commandable, TEMPLATE);
	}

	OrderDisband(GameState gameState, Commandable commandable, Marshaller marshaller) {
		super(gameState, commandable, TEMPLATE, marshaller);
		throw new IllegalStateException("This is a transient order that is executed immediatly.");
	}

	@Override
	public void marshal(Marshaller marshaller) {
		throw new IllegalStateException("This is a transient order that is executed immediatly.");
	}

	@Override
	public String getSafetyQuestion() {
		return getSafetyQuestionDefault();
	}

	@Override
	public MoveResult evaluate(boolean checkMovement) {
		// The cast requires a Unit; any other commandable throws ClassCastException.
		Unit unit = (Unit) getCommandable();
		// Consuming the steps before clearing the order leaves the unit with no movement left this
		// turn.
		unit.consumeAllStepsThisTurn();
		unit.setOrder(null);
		final MoveResult moveResult = new MoveResult(getGameView(), unit, null);
		moveResult.setResultMask(MoveResult.MOVE_MASK_LOSING_FIGHT);
		return moveResult;
	}
}
