package de.selvodor.tools.sound;

/**
 * A piecewise linear volume envelope over the span of its params. It starts at level1, moves to
 * level2 within time0, to level3 within time1, to level4 within time2, and falls back to 0 in
 * the rest of the span. The times are fractions of the span's duration (so time0 + time1 + time2
 * must not exceed 1); a time of 0 makes the level jump. Outside the span the envelope is 0.
 */
public class EnvelopeWave extends AbstractWave {

	/**
	 * The placement in time plus the four levels and three segment times of the envelope.
	 */
	public static class Parameters extends AbstractWave.Params {
		final double level1;
		final double level2;
		final double level3;
		final double level4;
		final double time0;
		final double time1;
		final double time2;

		public Parameters(AbstractWave.Params p, double level1, double level2, double level3, double level4,
				double time0, double time1, double time2) {
			super(p.smwc, p.start, p.duration);
			this.level1 = level1;
			this.level2 = level2;
			this.level3 = level3;
			this.level4 = level4;
			this.time0 = time0;
			this.time1 = time1;
			this.time2 = time2;
		}
	}

	private final Parameters params;
	/** Breakpoints: fraction of the duration and level, the last one (1, 0). */
	private final double[] x;
	private final double[] y;

	public EnvelopeWave(Parameters p) {
		this.params = p;
		x = new double[] { 0.0, p.time0, p.time0 + p.time1, p.time0 + p.time1 + p.time2, 1.0 };
		y = new double[] { p.level1, p.level2, p.level3, p.level4, 0.0 };
	}

	@Override
	double getValue(double t) {
		if (!params.contains(t)) {
			return 0.0;
		}
		double f = (t - params.start) / params.duration;
		// the last segment that has begun at f; a zero-length segment is passed over (a jump)
		int i = x.length - 2;
		while (i > 0 && f < x[i]) {
			i--;
		}
		double len = x[i + 1] - x[i];
		if (len <= 0.0) {
			return y[i + 1];
		}
		return y[i] + (y[i + 1] - y[i]) * (f - x[i]) / len;
	}

	@Override
	double getEnd() {
		return params.end();
	}
}
