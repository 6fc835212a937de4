package de.selvodor.tools;

/**
 * Range and step of a slider-edited int value; {@link #check(int)} clamps a value to the range.
 */
public class SliderDef {

	private final int min;
	private final int max;
	private final int step;

	/**
	 * @param min  smallest value
	 * @param max  largest value
	 * @param step increment of the slider (its tick spacing); values are not snapped to it
	 */
	public SliderDef(int min, int max, int step) {
		this.min = min;
		this.max = max;
		this.step = step;
	}

	/**
	 * @return value clamped to [min, max]
	 */
	public int check(int value) {
		return MathUtil.bound(value, min, max);
	}

	/** @return the smallest value */
	public int getMin() {
		return min;
	}

	/** @return the largest value */
	public int getMax() {
		return max;
	}

	@Override
	public String toString() {
		return "SliderDef[" + min + ".." + max + ", step " + step + "]";
	}
}
