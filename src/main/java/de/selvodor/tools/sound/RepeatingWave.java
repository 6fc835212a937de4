package de.selvodor.tools.sound;

/**
 * A periodic wave of a given frequency in the span of its params; its phase starts at 0 at the
 * wave's start. Subclasses give the shape of one period, with values in [-1, 1].
 */
public abstract class RepeatingWave extends AbstractWave {

	/**
	 * The placement in time plus the frequency in Hz.
	 */
	public static class Params extends AbstractWave.Params {
		final double frequency;

		public Params(AbstractWave.Params p, double frequency) {
			super(p.smwc, p.start, p.duration);
			this.frequency = frequency;
		}
	}

	private final Params params;

	RepeatingWave(Params params) {
		this.params = params;
	}

	@Override
	final double getValue(double t) {
		if (!params.contains(t)) {
			return 0.0;
		}
		double cycles = (t - params.start) * params.frequency;
		return getPeriodValue(cycles - Math.floor(cycles));
	}

	@Override
	final double getEnd() {
		return params.end();
	}

	/** The value at the given phase, 0 &lt;= phase &lt; 1 (the fraction of the period passed). */
	abstract double getPeriodValue(double phase);
}
