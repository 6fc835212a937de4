package de.selvodor.empire.logic;

public enum AnimationPart {
	// durations are indexed by processor speed, then by animation delay
	ALERT_IMPEDIMENT(
			new int[][] {
				{12,8,5},{24,16,10}}, // slow, normal, fast
				GameViewProperties.AnimationDelayType.MESSAGES, SoundTypes.MOVE),
	ALERT_SIGHTING(
			new int[][] {
				{12,8,5},{24,16,10}}, // slow, normal, fast
				GameViewProperties.AnimationDelayType.MESSAGES, SoundTypes.ALARM),
	FIGHT_INTRO(
			new int[][] {
				{10,7,5},{20,14,10}}, // slow, normal, fast
				GameViewProperties.AnimationDelayType.BATTLE, SoundTypes.BATTLE),
	FIGHT_HIT_OWN(
			new int[][] {
				{4,4,2},{8,8,4}}, // slow, normal, fast
				GameViewProperties.AnimationDelayType.BATTLE, SoundTypes.BATTLE),
	FIGHT_HIT_ENEMY(
			new int[][] {
				{4,4,2},{8,8,4}}, // slow, normal, fast
				GameViewProperties.AnimationDelayType.BATTLE, SoundTypes.BATTLE),
	DEATH_OWN(
			new int[][] {
				{20,15,10},{40,30,20}}, // slow, normal, fast
				GameViewProperties.AnimationDelayType.BATTLE, SoundTypes.BATTLE),
	DEATH_ENEMY(
			new int[][] {
				{20,15,10},{40,30,20}}, // slow, normal, fast
				GameViewProperties.AnimationDelayType.BATTLE, SoundTypes.BATTLE),
	FUEL_EMPTY(
			new int[][] {
				{12,8,5},{24,16,10}}, // slow, normal, fast
				GameViewProperties.AnimationDelayType.MESSAGES, null),
	SLOWED_DOWN(
			new int[][] {
				{3,1,1},{6,2,2}}, // slow, normal, fast
				GameViewProperties.AnimationDelayType.MESSAGES, null),
	MOVE(
			new int[][] {
				{4,2,2},{8,4,4}}, // slow, normal, fast
				GameViewProperties.AnimationDelayType.MOVEMENT, SoundTypes.MOVE),
	DOCK(
			new int[][] {
				{12,8,5},{24,16,10}}, // slow, normal, fast
				GameViewProperties.AnimationDelayType.MESSAGES, null),
	LOAD(
			new int[][] {
				{12,8,5},{24,16,10}}, // slow, normal, fast
				GameViewProperties.AnimationDelayType.MESSAGES, null),
	GARRISON(
			new int[][] {
				{3,1,1},{6,2,2}}, // slow, normal, fast
				GameViewProperties.AnimationDelayType.MESSAGES, null),
	// just keep this one for the end
	END_ANIMATION(
			new int[][] {
				{1,1,1},{1,1,1}}, // slow, normal, fast
				GameViewProperties.AnimationDelayType.MESSAGES, null);
	public final int[] /*ProcessorSpeed*/ duration[];
	public final GameViewProperties.AnimationDelayType animationDelayType;
	public final SoundTypes soundType;

	private AnimationPart(final int[] /*ProcessorSpeed*/ duration[],
			final GameViewProperties.AnimationDelayType animationDelayType,
			final SoundTypes soundType) {
		this.duration= duration;
		this.animationDelayType= animationDelayType;
		this.soundType= soundType;
	}
}
