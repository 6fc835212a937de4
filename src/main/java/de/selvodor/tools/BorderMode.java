package de.selvodor.tools;

/**
 * Which axes of the playfield end at a border instead of wrapping around; stored by ordinal in saved games.
 */
public enum BorderMode {
	/** Both axes have a border: nothing wraps. */
	ALL,
	/** Only axis 1 (y: top and bottom) has a border; axis 0 (x) wraps around. */
	TOP_BOTTOM,
	/** No axis has a border: both axes wrap around. */
	NONE
}
