package de.selvodor.tools.sound;

/**
 * A triangle wave: rises from 0 to 1 in the first quarter period, falls to -1 at three quarters
 * and rises back to 0.
 */
public class TriangleWave extends RepeatingWave {

	public TriangleWave(RepeatingWave.Params p) {
		super(p);
	}

	@Override
	double getPeriodValue(double phase) {
		if (phase < 0.25) {
			return 4.0 * phase;
		}
		if (phase < 0.75) {
			return 2.0 - 4.0 * phase;
		}
		return 4.0 * phase - 4.0;
	}
}
