package de.selvodor.empire.logic;

/**
 * A unit on a map: the Unit itself or a player's view of it. Units are ordered by their keys (fields keep them in
 * a TreeSet).
 */
public interface UnitAlike extends Commandable, Comparable<UnitAlike> {

	public CommandableTemplate getUnitTemplate();

	/**
	 * The real unit of the game state.
	 */
	public Unit getUnit();

	/**
	 * Key of the unit carrying this one, or null.
	 */
	public CommandableKey getParentKey();
}
