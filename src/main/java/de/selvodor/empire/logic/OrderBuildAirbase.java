/*
 * Turns a unit into an airbase: evaluating the order removes the unit from its game state and adds
 * a new airbase unit for the same player on the unit's field. Only the type byte is marshalled,
 * and Factory.create returns null for this type. The result reports GARRISON with no direction.
 */
package de.selvodor.empire.logic;

import de.selvodor.tools.Marshaller;

public class OrderBuildAirbase extends Order
{
private static final long serialVersionUID = 1L;
	
	private static final OrderTemplate TEMPLATE = OrderTemplate.BUILD_AIRBASE;
	
	public OrderBuildAirbase
	(
		GameState gameState, 
		Commandable unit
	)
	{
		super(gameState, unit, TEMPLATE);
	}
	
	OrderBuildAirbase
	(
		GameState gameState,
		Commandable unit,
		Marshaller marshaller
	)
	{
		super(gameState, unit, TEMPLATE, marshaller);
	}
	
	public void marshal(Marshaller marshaller)
	{
		super.marshal(marshaller);
		// int only, see marshalling method in superclass
	}

	public MoveResult evaluate(boolean isContinuation)
	{
		Unit unit = (Unit)getCommandable();
		
		// Uses the unit's own game state rather than the one stored in the order.
		GameState gameState = unit.getGameState();
		FieldAlike field = gameState.getMap().getAt(unit.getPosition());

		gameState.getUnits().remove(unit);
		
		CommandableTemplate airbase = Templates.instance().AIRBASE;
		Unit newAirbase = Unit.create(gameState, unit.getPlayerId(), airbase, field);
		gameState.addUnit(null, newAirbase);
		// The result still names the removed unit in the Active slot, with no direction and only
		// the GARRISON flag.
		MoveResult retval = new MoveResult(getGameView(), unit, null);
		retval.setResultMask(MoveResult.MOVE_MASK_GARRISON);
		return retval;
	}
	
	public String getSafetyQuestion()
	{
		return getSafetyQuestionDefault();
	}	
}
