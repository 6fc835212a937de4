/*
 * Classifies units as land, air or sea.
 */
package de.selvodor.empire.logic;

import java.awt.Color;

public enum MilitaryBranch
	{
	LAND_UNIT("Game.Unit.Type.Land", 1, Color.red.brighter().brighter()),
	AIR_UNIT("Game.Unit.Type.Air", 2, Color.lightGray),
	SEA_UNIT("Game.Unit.Type.Sea", 4, Color.cyan),
	/**
	 * Each real branch's mask is a distinct single bit, so masks can be OR-combined into sets;
	 * NO_UNIT's zero mask matches no set.
	 */
	NO_UNIT(null, 0, null)
	;
	public static final MilitaryBranch[] REAL_BRANCHES = new MilitaryBranch[] {
		LAND_UNIT, AIR_UNIT, SEA_UNIT
		};

	public final String messageKey;
	public final int mask;
	public final Color color;

	private MilitaryBranch(String key, int mask, Color color)
		{
		this.messageKey = key;
		this.mask = mask;
		this.color = color;
		}

	} // enum MilitaryBranch
