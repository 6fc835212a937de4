package de.selvodor.tools;

/**
 * Bit operations on 32 bit ints, as static helpers and as a mutable int wrapper.
 */
public class Bitfield32 {

	private int value;

	/** Creates a bit field with all bits 0. */
	public Bitfield32() {
		this(0);
	}

	public Bitfield32(int value) {
		this.value = value;
	}

	/**
	 * @return the mask of all bits of all given areas
	 */
	public static int bitfield(BitArea[] areas) {
		int result = 0;
		if (null != areas) {
			for (BitArea area : areas) {
				result |= area.mask;
			}
		}
		return result;
	}

	/**
	 * @return the mask of the bits of the area, in place
	 */
	public static int bitmask(BitArea area) {
		return area.mask;
	}

	/**
	 * @return the mask of the single bit (0..31)
	 */
	public static int bitmask(int bit) {
		return 1 << bit;
	}

	/**
	 * @return the bits of the area within value, shifted down to bit 0
	 */
	public static int getBits(int value, BitArea area) {
		return (value & area.mask) >>> area.firstBit;
	}

	/**
	 * @return true when the single bit (0..31) of value is set
	 */
	public static boolean isBit(int value, int bit) {
		return 0 != (value & bitmask(bit));
	}

	/**
	 * @return value with the bits of the area replaced by bits (higher bits of bits are cut off)
	 */
	public static int setBits(int value, BitArea area, int bits) {
		return (value & ~area.mask) | ((bits << area.firstBit) & area.mask);
	}

	/** @return the whole int */
	public int getAll() {
		return value;
	}

	/** @return the bits of the area, shifted down to bit 0 */
	public int getBits(BitArea area) {
		return getBits(value, area);
	}

	/** Replaces the bits of the area by bits. */
	public void setBits(BitArea area, int bits) {
		value = setBits(value, area, bits);
	}

	@Override
	public String toString() {
		return "0x" + Integer.toHexString(value);
	}
}
