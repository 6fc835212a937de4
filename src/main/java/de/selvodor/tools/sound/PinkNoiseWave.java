package de.selvodor.tools.sound;

import java.util.Random;

/**
 * Pink (1/f) noise, a new value per sample of the creator's sample rate, scaled by an amplitude
 * wave. The noise itself stays within [-1, 1]; it is the same for every rendering, so a sound
 * renders to the same data each time.
 */
public class PinkNoiseWave extends AbstractWave {
	/** Voss-McCartney: row k gets a new random value every 2^k samples. */
	private static final int ROWS = 8;
	private static final long SEED = 0x5EED_C0FFEEL;

	private final DynamicSoundMonoWaveCreator smwc;
	private final AbstractWave amplitude;

	private final double[] rows = new double[ROWS];
	private Random random;
	private double rowSum;
	private double current;
	private long index;

	public PinkNoiseWave(DynamicSoundMonoWaveCreator smwc, AbstractWave amplitude) {
		this.smwc = smwc;
		this.amplitude = amplitude;
		reset();
	}

	@Override
	double getValue(double t) {
		double a = amplitude.getValue(t);
		if (0.0 == a || t < 0.0) {
			return 0.0;
		}
		return a * noiseAt((long) Math.floor(t * smwc.getSampleRate()));
	}

	@Override
	double getEnd() {
		return amplitude.getEnd();
	}

	private synchronized double noiseAt(long n) {
		if (n < index) {
			reset();
		}
		while (index < n) {
			index++;
			int row = Long.numberOfTrailingZeros(index);
			if (row < ROWS) {
				rowSum -= rows[row];
				rows[row] = nextWhite();
				rowSum += rows[row];
			}
			current = (rowSum + nextWhite()) / (ROWS + 1);
		}
		return current;
	}

	private void reset() {
		random = new Random(SEED);
		rowSum = 0.0;
		for (int i = 0; i < ROWS; i++) {
			rows[i] = nextWhite();
			rowSum += rows[i];
		}
		index = 0;
		current = (rowSum + nextWhite()) / (ROWS + 1);
	}

	private double nextWhite() {
		return 2.0 * random.nextDouble() - 1.0;
	}
}
