package de.selvodor.tools.sound;

/**
 * A falling sawtooth: each period falls linearly from 1 to -1, then jumps back to 1.
 */
public class SawDownWave extends RepeatingWave {

	public SawDownWave(RepeatingWave.Params p) {
		super(p);
	}

	@Override
	double getPeriodValue(double phase) {
		return 1.0 - 2.0 * phase;
	}
}
