package de.selvodor.tools;

/**
 * A range of bits within a 32 bit int: the first (lowest) bit and the number of bits.
 */
public class BitArea {

	final int firstBit;
	final int bitCount;
	/** The bits of the area, in place. */
	final int mask;

	/**
	 * @param firstBit lowest bit of the area, 0..31
	 * @param bitCount number of bits, 1..32-firstBit
	 */
	public BitArea(int firstBit, int bitCount) {
		this.firstBit = firstBit;
		this.bitCount = bitCount;
		this.mask = (int) (((1L << bitCount) - 1) << firstBit);
	}

	@Override
	public String toString() {
		return "BitArea[" + firstBit + ".." + (firstBit + bitCount - 1) + "]";
	}
}
