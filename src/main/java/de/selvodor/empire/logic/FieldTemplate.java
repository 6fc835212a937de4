/*
 * Holds the fixed properties of one terrain type and works out how many units of a given type a
 * square of it can hold under the current rules complexity.
 */
package de.selvodor.empire.logic;

import de.selvodor.tools.I18NStringWithFillIns;

public class FieldTemplate
{
	public final byte id;
	public final String messageKeyPrefix;
	public final String imageResourceName;
	public final boolean isLand;
	public final boolean isRiverNeighbor;
	public final int maxCapacity;
	protected final I18NStringWithFillIns name; 
	/**
	 * One entry per rules complexity, indexed by the enum's ordinal.
	 */
	public final RulesComplexityDependentValues[] rcdvs; 

	public static class RulesComplexityDependentValues
	{
		final LoadDefinition[] loadDefinitions;
		final int unitsSlowedDown;
		final int defenseBonusAgainst;
		public RulesComplexityDependentValues(LoadDefinition[] loadDefinitions, int unitsSlowedDown, int defenseBonusAgainst)
		{
			this.loadDefinitions = loadDefinitions;
			this.unitsSlowedDown = unitsSlowedDown;
			this.defenseBonusAgainst = defenseBonusAgainst;
		}
	}
	
	FieldTemplate(byte id, String messageKeyPrefix, boolean isLand, boolean isWaterNeighbor, int maxCapacity, RulesComplexityDependentValues[] rcdvs)
	{
		this.id = id;
		this.messageKeyPrefix = messageKeyPrefix;
		// Both the image name and the text key are built from the prefix, as prefix + ".png" and
		// prefix + ".Text".
		this.imageResourceName = messageKeyPrefix + ".png";
		this.isLand = isLand;
		isRiverNeighbor = isWaterNeighbor;
		this.maxCapacity = maxCapacity;
		this.rcdvs = rcdvs;
		name = new I18NStringWithFillIns(messageKeyPrefix + ".Text", null, null);
	}
	
	int getCapacity(GameState gameState, CommandableTemplate commandable)
	{
		int result = 0;
		RulesComplexity complexity = gameState.getProperties().getRulesComplexity();
		RulesComplexityDependentValues rcdv = rcdvs[complexity.ordinal()];
		LoadDefinition[] loadDefinitions = rcdv.loadDefinitions;
		// The first matching load definition decides. A holdsTaken above 0 divides maxCapacity,
		// for example 6 / 4 = 1 with integer division. A holdsTaken of 0 or less means unlimited.
		// With no match or no definitions the capacity is 0.
		if ( null != loadDefinitions )
		{
			for (LoadDefinition ld : loadDefinitions)
			{
				if ( (null != ld) && ld.getUnitType().equals(commandable) )
				{
					if ( 0 < ld.holdsTaken )
					{
						result = maxCapacity / ld.holdsTaken;
					}
					else
					{
						result = Integer.MAX_VALUE;
					}
					break;
				}
			}
		}
		return result;
	}
}
