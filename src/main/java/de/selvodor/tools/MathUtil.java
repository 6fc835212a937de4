package de.selvodor.tools;

import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Small math helpers: modulo that is never negative, clamping, rounding and random numbers
 * from one shared generator.
 */
public final class MathUtil {

	/** The generator behind all random methods. */
	private static final Random RANDOM = new Random();

	private MathUtil() {
	}

	/**
	 * Shuffles the list in place.
	 *
	 * @param random the generator to use; null means the shared one
	 */
	public static <T> void shuffle(List<T> list, Random random) {
		Collections.shuffle(list, null == random ? RANDOM : random);
	}

	/**
	 * @return value clamped to [min, max]; min when max &lt; min
	 */
	public static int bound(int value, int min, int max) {
		return Math.max(min, Math.min(value, max));
	}

	/**
	 * @return value modulo modulus, in [0, modulus) for a positive modulus
	 */
	public static float modulo(float value, float modulus) {
		float result = value % modulus;
		if (result < 0) {
			result += modulus;
		}
		// value slightly below 0 can round up to modulus itself
		if (result >= modulus) {
			result = 0;
		}
		return result;
	}

	/**
	 * @return value modulo modulus, in [0, modulus) for a positive modulus
	 */
	public static int modulo(int value, int modulus) {
		return Math.floorMod(value, modulus);
	}

	/**
	 * @return the number congruent to value modulo modulus in [min, min + modulus)
	 */
	public static int modulo(int value, int modulus, int min) {
		return min + Math.floorMod(value - min, modulus);
	}

	/**
	 * @return a random float in [0, bound)
	 */
	public static float random(float bound) {
		return RANDOM.nextFloat() * bound;
	}

	/**
	 * @return a random int in [0, bound); 0 when bound &lt;= 0
	 */
	public static int random(int bound) {
		if (bound <= 0) {
			return 0;
		}
		return RANDOM.nextInt(bound);
	}

	/**
	 * Picks an index with a probability proportional to its weight (negative weights count as 0).
	 *
	 * @return the index chosen, or -1 when no weight is positive (so that indexing with the result
	 *         fails with an ArrayIndexOutOfBoundsException)
	 */
	public static int randomDistributed(int[] weights) {
		long total = 0;
		for (int w : weights) {
			if (w > 0) {
				total += w;
			}
		}
		if (total <= 0) {
			return -1;
		}
		long r = (long) (RANDOM.nextDouble() * total);
		for (int i = 0; i < weights.length; i++) {
			if (weights[i] > 0) {
				r -= weights[i];
				if (r < 0) {
					return i;
				}
			}
		}
		// only reached through rounding: the last positive weight
		for (int i = weights.length - 1; i >= 0; i--) {
			if (weights[i] > 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return value rounded to the nearest multiple of epsilon (value itself when epsilon is 0)
	 */
	public static float round(float value, float epsilon) {
		if (0 == epsilon) {
			return value;
		}
		return Math.round(value / epsilon) * epsilon;
	}

	/**
	 * @return -1, 0 or 1 according to the sign of value (0 for NaN)
	 */
	public static int sgn(double value) {
		if (value > 0) {
			return 1;
		}
		if (value < 0) {
			return -1;
		}
		return 0;
	}
}
