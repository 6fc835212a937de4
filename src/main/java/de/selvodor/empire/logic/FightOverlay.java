/*
 * Provides shared overlay tiles for fights, one lazily created instance for each neighbor-mod
 * value. Each instance carries the overlay image key with that value written into its neighbor-mod
 * bits.
 */
package de.selvodor.empire.logic;

import de.selvodor.tools.Bitfield32;
import de.selvodor.tools.I18NStringWithFillIns;

public class FightOverlay extends TileTemplate
{
	private static final long serialVersionUID = 1l;
	public static final int NUM_OF_INSTANCES = 4;  
	private static FightOverlay[] instances = new FightOverlay[NUM_OF_INSTANCES];
	private static I18NStringWithFillIns name = null;
	
	/**
	 * just one instance per neighbor mod
	 */
	public static FightOverlay instance(int neighborMod)
	{
		// neighborMod must lie between 0 and NUM_OF_INSTANCES - 1, or the array access throws.
		if ( null == instances[neighborMod] )
		{
			instances[neighborMod] = new FightOverlay(neighborMod);
		}
		return instances[neighborMod];
	}

	protected FightOverlay(int neighborMod)
	{
		initImageKey(ImageKey.TType.Overlay, 1);
		Bitfield32 bitfield = new Bitfield32(getImageKey());
		bitfield.setBits(ImageKey.BA_NEIGHBOR_MOD, neighborMod);
		setImageKey(bitfield.getAll());
	}

// Nameable	
	public I18NStringWithFillIns getName()
	{
		// All instances share one name, taken from the class's simple name.
		if ( null == name )
		{
			name = new I18NStringWithFillIns(null, this.getClass().getSimpleName(), null);
		}
		return name;
	}

	@Override public char getLogRepresentation()
	{
		return '$';
	}
}
