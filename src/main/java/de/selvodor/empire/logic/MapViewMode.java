package de.selvodor.empire.logic;

import de.selvodor.tools.Bitfield32;

public enum MapViewMode
	{
	NORMAL("Action.ViewNormalMap", -1, true),
	SURVEY("Action.ViewSurveyMap", -1, true),
	PRODUCTION("Action.ViewProductionMap", 0, true),
	GROUP("Action.ViewGroupMap", -1, false),
	/**
	 * Shows only units whose type bits 0 and 11 are set; -1 sets all bits, i.e. shows every unit
	 * type.
	 */
	PATH("Action.ViewPathMap", Bitfield32.bitmask(0) | Bitfield32.bitmask(11), true),
	REPLAY("Action.ViewReplayMap", -1, true),
	REPLAY_OWN("Action.ViewReplayOwnMap", -1, true),
	;

	public final String messageKeyPrefix;
	public final int bitmaskUnitsToShow;
	public final boolean isEnabled;

	private MapViewMode(String messageKeyPrefix, int bitmaskUnitsToShow, boolean isEnabled)
		{
		this.messageKeyPrefix = messageKeyPrefix;
		this.bitmaskUnitsToShow = bitmaskUnitsToShow;
		this.isEnabled = isEnabled;
		} // MapViewMode

	/**
	 * Replay modes cannot be left by the user.
	 */
	public boolean isReplay() {
		return (this == REPLAY || this == REPLAY_OWN);
		}

	public boolean isLeavable() {
		return !isReplay();
		}

	/**
	 * @return whether the crosshair has to be shown in the map view or not,
	 * i.e. whether no animations are shown
	 */
	public boolean isShowingCrosshair() {
		// The crosshair and animations are mutually exclusive: exactly one of them is shown for
		// every mode.
		return !isShowingAnimation();
		}

	/**
	 * @return whether some animations showing active changes, moves and more have to be added 
	 * to the map view or not  
	 */
	public boolean isShowingAnimation() {
		return (this == NORMAL || isReplay());
		}

	} // enum MapViewMode
