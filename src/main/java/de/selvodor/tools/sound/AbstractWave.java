package de.selvodor.tools.sound;

/**
 * A signal over time: sampled at a time t in seconds since the start of the sound, it gives a
 * value that is 0 outside the span the wave is placed in.
 */
public abstract class AbstractWave {

	/**
	 * Where a wave lies in time: it begins at start and lasts duration (both in seconds); smwc is
	 * the creator whose sample rate the sound is rendered with.
	 */
	public static class Params {
		public final DynamicSoundMonoWaveCreator smwc;
		public final double start;
		public final double duration;

		public Params(DynamicSoundMonoWaveCreator smwc, double start, double duration) {
			this.smwc = smwc;
			this.start = start;
			this.duration = duration;
		}

		/** Whether t lies in [start, start + duration). */
		boolean contains(double t) {
			return t >= start && t < start + duration;
		}

		double end() {
			return start + duration;
		}
	}

	AbstractWave() {
	}

	/** The value at time t (seconds since the start of the sound). */
	abstract double getValue(double t);

	/** The time (seconds) after which the wave is 0; positive infinity if it never ends. */
	abstract double getEnd();
}
