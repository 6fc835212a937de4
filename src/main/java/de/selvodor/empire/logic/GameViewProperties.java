package de.selvodor.empire.logic;

import de.selvodor.tools.Marshallable;
import de.selvodor.tools.Marshaller;

import java.util.Arrays;

/**
 * One player's view settings: language, zoom, sounds, production reports, distance info and animation delays.
 */
public class GameViewProperties implements Marshallable, Cloneable {

	/**
	 * The kinds of animation whose speed a player can choose.
	 */
	public enum AnimationDelayType {
		MESSAGES("GameViewProperties.AnimationDelay.Messages"),
		BATTLE("GameViewProperties.AnimationDelay.Battle"),
		MOVEMENT("GameViewProperties.AnimationDelay.Movement");

		public final String messageKey;
		public final String imageKey;

		private AnimationDelayType(String key) {
			this.messageKey = key;
			this.imageKey = key;
		}
	}

	/**
	 * The speeds of an animation. The order slow, normal, fast is the second index of AnimationPart.duration.
	 */
	public enum AnimationDelayValue {
		SLOW("GameViewProperties.AnimationDelay.Value.Slow"),
		NORMAL("GameViewProperties.AnimationDelay.Value.Normal"),
		FAST("GameViewProperties.AnimationDelay.Value.Fast");

		public final String messageKey;

		private AnimationDelayValue(String messageKey) {
			this.messageKey = messageKey;
		}
	}

	/** Index into Messages.getAvailableLocales(). */
	private int localeIndex = 0;

	/** Index into ZoomLevel.INSTANCES. */
	private int zoomLevel = ZoomLevel.DEFAULT_ZOOM_LEVEL_INDEX;

	/** Indexed by SoundTypes ordinal. */
	private boolean[] playingSounds = new boolean[SoundTypes.values().length];

	/** Indexed by MilitaryBranch ordinal. */
	private boolean[] showingProductionReports = new boolean[MilitaryBranch.values().length];

	private boolean showingDistanceInfo = true;

	/** Indexed by AnimationDelayType ordinal. */
	private AnimationDelayValue[] animationDelays = new AnimationDelayValue[AnimationDelayType.values().length];

	public GameViewProperties() {
		Arrays.fill(playingSounds, true);
		Arrays.fill(showingProductionReports, true);
		Arrays.fill(animationDelays, AnimationDelayValue.NORMAL);
	}

	public int getLocaleIndex() {
		return localeIndex;
	}

	public void setLocaleIndex(int localeIndex) {
		this.localeIndex = localeIndex;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public void setZoomLevel(int zoomLevel) {
		this.zoomLevel = zoomLevel;
	}

	/**
	 * @param soundType a SoundTypes ordinal
	 */
	public boolean isPlayingSounds(int soundType) {
		return playingSounds[soundType];
	}

	public void setPlayingSounds(int soundType, boolean on) {
		playingSounds[soundType] = on;
	}

	/**
	 * @param militaryBranch a MilitaryBranch ordinal
	 */
	public boolean isShowingProductionReports(int militaryBranch) {
		return showingProductionReports[militaryBranch];
	}

	public void setShowingProductionReports(int militaryBranch, boolean on) {
		showingProductionReports[militaryBranch] = on;
	}

	public boolean isShowingDistanceInfo() {
		return showingDistanceInfo;
	}

	public void setShowingDistanceInfo(boolean on) {
		this.showingDistanceInfo = on;
	}

	public AnimationDelayValue getAnimationDelay(AnimationDelayType type) {
		return animationDelays[type.ordinal()];
	}

	public void setAnimationDelay(AnimationDelayType type, AnimationDelayValue value) {
		animationDelays[type.ordinal()] = value;
	}

	/**
	 * Writes locale, zoom, the sound flags, the report flags, the distance flag and the delays (as ordinals), each
	 * array in the order of its enum; demarshal reads them back in this order.
	 */
	@Override
	public void marshal(Marshaller marshaller) {
		marshaller.writeInt(localeIndex);
		marshaller.writeInt(zoomLevel);
		for (boolean on : playingSounds) {
			marshaller.writeBoolean(on);
		}
		for (boolean on : showingProductionReports) {
			marshaller.writeBoolean(on);
		}
		marshaller.writeBoolean(showingDistanceInfo);
		for (AnimationDelayValue value : animationDelays) {
			marshaller.writeInt(value.ordinal());
		}
	}

	@Override
	public Marshallable demarshal(Marshaller marshaller) {
		localeIndex = marshaller.readInt();
		zoomLevel = marshaller.readInt();
		for (int i = 0; i < playingSounds.length; i++) {
			playingSounds[i] = marshaller.readBoolean();
		}
		for (int i = 0; i < showingProductionReports.length; i++) {
			showingProductionReports[i] = marshaller.readBoolean();
		}
		showingDistanceInfo = marshaller.readBoolean();
		for (int i = 0; i < animationDelays.length; i++) {
			animationDelays[i] = AnimationDelayValue.values()[marshaller.readInt()];
		}
		return this;
	}

	/**
	 * A deep copy: changing the clone leaves this object untouched.
	 */
	@Override
	public GameViewProperties clone() {
		try {
			GameViewProperties clone = (GameViewProperties) super.clone();
			clone.playingSounds = playingSounds.clone();
			clone.showingProductionReports = showingProductionReports.clone();
			clone.animationDelays = animationDelays.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException("Clone didn't work", e);
		}
	}
}
