package de.selvodor.empire.logic;

import de.selvodor.tools.Marshaller;

/**
 * Sends a unit to the nearest of its home bases.
 */
public class OrderHome extends Order {

	private static final OrderTemplate TEMPLATE = OrderTemplate.HOME;
	
	public static boolean isOrderAlreadyFulfilled(GameView gameView, Commandable commandable) {
		// Any city on the player's map counts as home, whoever owns it.
		FieldAlike field = gameView.getPlayerMap().getAt(commandable.getPosition());
		return field.isCity();
	}

	
	/**
	 * Constructor for normal runtime use.
	 * 
	 * @param gameState gameState
	 * @param commandable commandable
	 */
	// normal runtime use
	public OrderHome(GameState gameState, Commandable commandable) {
		super(gameState, commandable, TEMPLATE);
	}
	

	protected OrderHome(GameState gameState, Commandable commandable,OrderTemplate orderTemplate) {
		super(gameState, commandable, orderTemplate);
	}

	
	// for demarshalling
	OrderHome(GameState gameState, Commandable commandable, Marshaller marshaller) {
		super(gameState, commandable, TEMPLATE, marshaller);
	}


	// for derivates 
	protected OrderHome(GameState gameState, Commandable commandable, OrderTemplate orderTemplate, Marshaller marshaller) {
		super(gameState, commandable, orderTemplate, marshaller);
	}

	
	public boolean isFulfilled() {
		return isOrderAlreadyFulfilled(getGameView(), getCommandable());
	}

	
	public boolean prepareRating() {
		boolean ret = false;
		Unit unit = (Unit) getCommandable();
		calculateForwardRating(StepRatingPurpose.NORMAL);
		// Seeds the rating with the nearest home base only.
		ret = unit.setTargetSeeds(unit.findNearestOf(unit.findHomeBases()));
		return ret;
	}

	
	public MoveResult evaluate(boolean allowFight) {
		MoveResult ret = null;
		
		Unit unit = (Unit) getCommandable();
		// Being in a city ends the order.
		if (isFulfilled()) {
			// so now we are finally home
			unit.setOrder(null); // now delete order
		} else {
			// With fighting allowed, a move is searched only if the unit can still move;
			// otherwise, the search runs regardless.
			if (allowFight) {
				if (unit.canMove()) {
					ret = findNextMove(unit);
				}
			} else {
				ret = findNextMove(unit);
			}
		}
		return ret;
	}

}
