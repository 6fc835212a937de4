package de.selvodor.empire.logic;

import de.selvodor.tools.Marshaller;

/**
 * Keeps a unit waiting until it has no remaining capacity.
 */
public class OrderLoad extends Order {
	
	private static final long serialVersionUID = 1L;

	private static final OrderTemplate TEMPLATE = OrderTemplate.LOAD;
	
	
	/**
	 * Constructor for normal runtime use.
	 * 
	 * @param gameState the game state
	 * @param unit the unit
	 */
	public OrderLoad(GameState gameState, Commandable unit) {
		super(gameState, unit, TEMPLATE);
	}
	
	
	// for demarshalling
	OrderLoad(GameState gameState, Commandable unit, Marshaller marshaller) {
		super(gameState, unit, TEMPLATE, marshaller);
	}
	

	public void marshal(Marshaller marshaller) {
		super.marshal(marshaller);
	}


	public MoveResult evaluate(boolean allowFight) {
		if (isFulfilled()) {
			getCommandable().setOrder(null); // now delete order
		}
		// Loading is passive, so no move is ever proposed.
		return null;
	}
	
	
	public boolean isFulfilled() {
		boolean ret = true;
		
		Commandable cmdl = getCommandable();
		// A commandable that is not a Unit has no capacity, so its order counts as fulfilled
		// immediately.
		if (cmdl instanceof Unit) {
			ret = 0 >= ((Unit)cmdl).calcRemainingCapacity();
		}		
		return ret;
	}

}
