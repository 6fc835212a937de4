package de.selvodor.empire.logic;

/**
 * The purpose a step rating is calculated for.
 */
public enum StepRatingPurpose {
	/**
	 * Normal movement; the destination field has to be free now.
	 */
	NORMAL          ( true,  true),

	/**
	 * Planning ahead.
	 */
	AHEAD           (false,  true),

	/**
	 * Rating fields along a path.
	 */
	PATH            (false,  true),

	/**
	 * Conquering; unexplored fields are not traversed.
	 */
	CONQUER        ( false, false),
	;

	/**
	 * Whether the destination field has to be free at the moment.
	 */
	public final boolean isDestinationFieldToBeFreeNow;

	/**
	 * Whether unexplored fields may be traversed.
	 */
	public final boolean isTraversingUnexploredFields;

	/**
	 * The first parameter is stored as isDestinationFieldToBeFreeNow.
	 */
	StepRatingPurpose(boolean isDestinationFieldToBeFreeNow, boolean isTraversingUnexploredFields) {
		this.isDestinationFieldToBeFreeNow = isDestinationFieldToBeFreeNow;
		this.isTraversingUnexploredFields  = isTraversingUnexploredFields;
	}

}
