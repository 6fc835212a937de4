package de.selvodor.tools.sound;

/**
 * A note of the chromatic scale, named by a letter A-G and the octave number, which may be negative
 * ("C2", "B-1", "G-1"). Octaves begin at C. The octave numbers are two below scientific pitch
 * notation: A2 is the concert A (440 Hz), C2 is middle C.
 */
public class Note {
	private static final int[] PITCH_CLASS = { 9, 11, 0, 2, 4, 5, 7 }; // A B C D E F G

	/** Semitones above C-3 (the MIDI note number: C-3 = 0, C2 = 60, A2 = 69). */
	private final int number;

	private Note(int number) {
		this.number = number;
	}

	/** The note with the given name. */
	public static Note get(String name) {
		int octave = Integer.parseInt(name.substring(1));
		return new Note((octave + 3) * 12 + PITCH_CLASS[name.charAt(0) - 'A']);
	}

	/** Semitones above C-3 (C2 = 60, A2 = 69). */
	int getNumber() {
		return number;
	}
}
