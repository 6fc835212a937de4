package de.selvodor.tools.sound;

/**
 * A wave that has the same value at every time, e.g. a fixed amplitude for another wave.
 */
public class ConstantWave extends AbstractWave {
	private final double value;

	public ConstantWave(double value) {
		this.value = value;
	}

	@Override
	double getValue(double t) {
		return value;
	}

	@Override
	double getEnd() {
		return Double.POSITIVE_INFINITY;
	}
}
