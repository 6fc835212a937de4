package de.selvodor.tools.sound;

import java.util.Objects;

/**
 * A note of the chromatic scale, named in scientific pitch notation: a letter A-G, an optional
 * sharp '#' or flat 'b', and the octave number, which may be negative ("C2", "F#2", "Bb3",
 * "B-1", "G-1"). Octaves begin at C; A4 is the concert A.
 */
public class Note {
	private static final int[] PITCH_CLASS = { 9, 11, 0, 2, 4, 5, 7 }; // A B C D E F G

	/** Semitones above C-1 (the MIDI note number: C-1 = 0, C4 = 60, A4 = 69). */
	private final int number;

	private Note(int number) {
		this.number = number;
	}

	/**
	 * The note with the given name.
	 *
	 * @throws IllegalArgumentException if the name is not a note name
	 */
	public static Note get(String name) {
		Objects.requireNonNull(name, "name");
		String s = name.trim();
		if (s.length() < 2) {
			throw new IllegalArgumentException("not a note name: \"" + name + "\"");
		}
		char letter = Character.toUpperCase(s.charAt(0));
		if (letter < 'A' || letter > 'G') {
			throw new IllegalArgumentException("not a note name: \"" + name + "\"");
		}
		int pitchClass = PITCH_CLASS[letter - 'A'];
		int pos = 1;
		char c = s.charAt(pos);
		if ('#' == c) {
			pitchClass++;
			pos++;
		} else if ('b' == c) {
			pitchClass--;
			pos++;
		}
		int octave;
		try {
			octave = Integer.parseInt(s.substring(pos));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("not a note name: \"" + name + "\"", e);
		}
		if (octave < -10 || octave > 20) {
			throw new IllegalArgumentException("octave out of range in note name: \"" + name + "\"");
		}
		return new Note((octave + 1) * 12 + pitchClass);
	}

	/** Semitones above C-1 (C4 = 60, A4 = 69). */
	int getNumber() {
		return number;
	}
}
