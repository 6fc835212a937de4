/*
 * Tile content with a map position that can be marshalled, cloned and asked whether it accepts a
 * unit to load.
 */
package de.selvodor.empire.logic;

import de.selvodor.tools.Marshallable;

public interface MappedTileable extends PositionedTileable, Marshallable, Cloneable
	{
	public boolean canLoad(final UnitAlike toBeLoaded, boolean withMoveCheck);

	} // interface MappedTileable
