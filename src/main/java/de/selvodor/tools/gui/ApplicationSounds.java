package de.selvodor.tools.gui;

import de.selvodor.tools.ResourceFinder;
import de.selvodor.tools.log.Logger;
import de.selvodor.tools.sound.SoundClip;

import javax.sound.sampled.AudioInputStream;

/**
 * Base of an application's sound source: maps event keys to sounds, either synthesized
 * (createSound) or found as clips (findSound).
 */
public abstract class ApplicationSounds {
	/** Logger named after the concrete class. */
	protected final Logger logger = Logger.getLogger(getClass());

	/**
	 * @param resourceFinder where the application's sound files lie; the subclass's findSound
	 *                       decides whether to use it (it may be null)
	 */
	public ApplicationSounds(ResourceFinder resourceFinder) {
	}

	/** Prepares the sounds (e.g. creates those to be ready from the start). */
	public abstract void init();

	/** A synthesized sound for the event, or null if there is none. */
	public abstract AudioInputStream createSound(Object eventKey);

	/** The clip for the event, or null if there is none. */
	public abstract SoundClip findSound(Object eventKey);
}
