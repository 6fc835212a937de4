/*
 * Transient order that, when evaluated, logs and raises a game notification keyed by the
 * commandable, returning no move result. Its makesSense override hands the decision to the
 * template, except that it refuses whenever this order's current commandable belongs to player id
 * 15.
 */
package de.selvodor.empire.logic;

import de.selvodor.tools.Marshaller;

/**
 * Order to define the move paths of a commandable.
 */
public class OrderDefineMovePaths extends Order {

	private static final long serialVersionUID = 1L;
	private static final OrderTemplate TEMPLATE = OrderTemplate.CHANGE_MOVE_PATHS;

	public OrderDefineMovePaths(GameState gameState, Commandable commandable) {
		super(gameState, commandable, TEMPLATE);
	}

	OrderDefineMovePaths(GameState gameState, Commandable commandable, Marshaller marshaller) {
		super(gameState, commandable, TEMPLATE, marshaller);
		throw new IllegalStateException("This is a transient order that is executed immediatly.");
	}

	@Override
	public void marshal(Marshaller marshaller) {
		throw new IllegalStateException("This is a transient order that is executed immediatly.");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.selvodor.empire.logic.Order#makesSense(de.selvodor.empire.logic.Commandable)
	 */
	@Override
	public boolean makesSense(Commandable newCommandable) {
		// With no current commandable yet, the template alone judges the new commandable.
		if (null == getCommandable()) {
			return template.makesSense(getGameView(), newCommandable);
		}
		if (getCommandable().getPlayerId() != Player.ID_NONE) {
			return template.makesSense(getGameView(), newCommandable);
		}
		// Reached only when the current commandable exists and its player id is 15.
		return false;
	}

	@Override
	public MoveResult evaluate(boolean checkMovement) {
		logger.debug("evaluate");
		getGameView().setGameNotificationEvent(GameNotification.MASK_EDIT_MOVE_PATH_REQ, getCommandable().getKey());
		return null;
	}
}
