package de.selvodor.tools.sound;

import java.util.ArrayList;
import java.util.List;

/**
 * The product of several waves, e.g. an oscillator times its envelope, limited to the span of
 * its params.
 */
public class MultipliedWave extends AbstractWave {
	private final AbstractWave.Params params;
	private final List<AbstractWave> waves;

	public MultipliedWave(AbstractWave.Params p, List<AbstractWave> waves) {
		this.params = p;
		this.waves = new ArrayList<AbstractWave>(waves);
	}

	@Override
	double getValue(double t) {
		if (!params.contains(t)) {
			return 0.0;
		}
		double value = 1.0;
		for (AbstractWave w : waves) {
			value *= w.getValue(t);
			if (0.0 == value) {
				break;
			}
		}
		return value;
	}

	@Override
	double getEnd() {
		return params.end();
	}
}
