package de.selvodor.tools;

/**
 * The neighbourhood of the fields of a playfield; stored by ordinal in saved games, so the order must not change.
 */
public enum TopologyMode {
	/** Square fields, eight neighbours (diagonal steps allowed). */
	SQUARE8,
	/** Square fields, four neighbours (no diagonal steps). */
	SQUARE4,
	/**
	 * Hexagonal fields in vertical columns (flat top and bottom edges); every odd column is shifted down by half a
	 * field. Six neighbours.
	 */
	HEXAGON,
	/**
	 * The HEXAGON map drawn transposed: map columns become screen rows (pointed top), every odd map column (screen
	 * row) is shifted right by half a field. Same neighbourhood and coordinates as HEXAGON.
	 */
	HEXAGON_H
}
