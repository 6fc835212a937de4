package de.selvodor.tools.sound;

/**
 * A square wave: 1 in the first half of each period, -1 in the second.
 */
public class SquareWave extends RepeatingWave {

	public SquareWave(RepeatingWave.Params p) {
		super(p);
	}

	@Override
	double getPeriodValue(double phase) {
		return phase < 0.5 ? 1.0 : -1.0;
	}
}
