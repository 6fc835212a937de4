package de.selvodor.tools.sound;

/**
 * Maps notes to frequencies: equal temperament (twelve equal semitones per octave) relative to a
 * reference note.
 */
public class Tuning {
	private static final Tuning DEFAULT = new Tuning(69, 440.0);

	/** Number (see Note) of the reference note and its frequency in Hz. */
	private final int referenceNumber;
	private final double referenceFrequency;

	private Tuning(int referenceNumber, double referenceFrequency) {
		this.referenceNumber = referenceNumber;
		this.referenceFrequency = referenceFrequency;
	}

	/** Equal temperament with the concert A (A2, see Note) = 440 Hz. */
	public static Tuning defaultTuning() {
		return DEFAULT;
	}

	/** The frequency of the note in Hz. */
	public double getFrequency(Note note) {
		return referenceFrequency * Math.pow(2.0, (note.getNumber() - referenceNumber) / 12.0);
	}
}
