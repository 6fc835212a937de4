package de.selvodor.empire.logic;

import de.selvodor.tools.Marshaller;

/**
 * This order renames a commandable.
 * 
 * This is a transient order that doesn't
 * need to be saved.
 */
public class OrderRename extends Order {
	
	private static final long serialVersionUID = 1L;

	private static final OrderTemplate TEMPLATE = OrderTemplate.RENAME;
	
	
	/**
	 * Constructor for normal runtime use.
	 * 
	 * @param gameState the game state
	 * @param unit the unit
	 */
	public OrderRename(GameState gameState, Commandable unit) {
		super(gameState, unit, TEMPLATE);
	}
	
	
	/**
	 * Transient orders are never written, so reading one is treated as an illegal state.
	 */
	OrderRename(GameState gameState, Commandable unit, Marshaller marshaller) {
		super(gameState, unit, TEMPLATE, marshaller);
		throw new IllegalStateException("This is a transient order that is executed immediatly.");
	}


	public void marshal(Marshaller marshaller) {
		throw new IllegalStateException("This is a transient order that is executed immediatly.");
	}

	
	/**
	 * There is no real open activity.
	 * 
	 * @return null
	 */
	public MoveResult evaluate(boolean allowFight) {
		GameView gameView = getGameView();
		// The order is cleared only when the renamed commandable is a Unit. The notification is
		// sent in either case.
		Commandable cmdl = getCommandable();
		if (cmdl instanceof Unit) {
			getCommandable().setOrder(null); // now delete order
		}
		gameView.setGameNotificationEvent(GameNotification.MASK_RENAME_REQ, cmdl.getKey());
		return null;
	}

}
