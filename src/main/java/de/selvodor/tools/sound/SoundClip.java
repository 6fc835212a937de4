package de.selvodor.tools.sound;

import de.selvodor.tools.log.Logger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * A sound that can be played as a javax.sound.sampled.Clip: either an audio file at a URL, loaded
 * the first time it is played, or a synthesized sound. Playback never throws: when a sound cannot
 * be loaded or there is no audio device, the problem is logged and null is returned instead of a
 * clip; the static helpers accept null clips.
 */
public class SoundClip {
	private static final Logger logger = Logger.getLogger(SoundClip.class);

	/**
	 * Set once the audio system has no line for clips at all (no audio device); no more clips are
	 * tried after that.
	 */
	private static volatile boolean noAudioDevice;
	/** The first failure to open a clip is logged as a warning, later ones as debug messages. */
	private static volatile boolean openFailureLogged;

	private final URL url;
	private final DynamicSoundMonoWaveCreator creator;
	private final DynamicSoundMonoWaveCreator.Sound sound;
	/** The clip play() reuses, created on first play. */
	private Clip clip;
	/** The resource could not be read: not tried again. */
	private boolean unreadable;

	/** A clip of the audio file at url (may be null: then the clip stays silent). */
	public SoundClip(URL url) {
		this(url, null, null);
	}

	private SoundClip(URL url, DynamicSoundMonoWaveCreator creator, DynamicSoundMonoWaveCreator.Sound sound) {
		this.url = url;
		this.creator = creator;
		this.sound = sound;
	}

	/** A clip of a sound synthesized by creator. */
	public static SoundClip soundClip(DynamicSoundMonoWaveCreator creator, DynamicSoundMonoWaveCreator.Sound sound) {
		return new SoundClip(null, creator, sound);
	}

	/**
	 * A new open clip of this sound, ready to be played (with play(Clip)), or null if the sound
	 * cannot be loaded or played here (logged).
	 */
	public synchronized Clip createClip() {
		if (noAudioDevice) {
			logger.trace("No audio device, no clip for " + describe());
			return null;
		}
		if (null != sound) {
			try {
				return openClip(creator.createAudioInputStream(sound));
			} catch (RuntimeException e) {
				logger.warn("Unable to synthesize sound " + describe(), e);
				return null;
			}
		}
		if (unreadable) {
			return null;
		}
		if (null == url) {
			unreadable = true;
			logger.warn("Sound resource not found, it stays silent");
			return null;
		}
		try (InputStream in = new BufferedInputStream(url.openStream());
				AudioInputStream ais = AudioSystem.getAudioInputStream(in)) {
			return openClip(ais);
		} catch (IOException | UnsupportedAudioFileException | RuntimeException e) {
			unreadable = true;
			logger.warn("Unable to read sound " + describe() + ", it stays silent", e);
			return null;
		}
	}

	/**
	 * Plays this sound from its beginning; the clip is created on the first call and reused.
	 *
	 * @return the started clip, or null if the sound cannot be played (logged)
	 */
	public synchronized Clip play() {
		if (null == clip) {
			clip = createClip();
		}
		play(clip);
		return clip;
	}

	/** Plays clip from its beginning; does nothing for null. */
	public static void play(Clip clip) {
		if (null != clip) {
			try {
				clip.stop();
				clip.setFramePosition(0);
				clip.start();
			} catch (RuntimeException e) {
				logger.warn("Unable to play clip", e);
			}
		}
	}

	/** Stops clip; does nothing for null. */
	public static void stop(Clip clip) {
		if (null != clip) {
			try {
				clip.stop();
			} catch (RuntimeException e) {
				logger.warn("Unable to stop clip", e);
			}
		}
	}

	/**
	 * Pauses clip where it is (resume false) or lets a paused clip play on from there (resume
	 * true; a clip that has played to its end stays silent). Does nothing for null.
	 */
	public static void pauseOrResume(Clip clip, boolean resume) {
		if (null != clip) {
			try {
				if (!resume) {
					clip.stop();
				} else if (!clip.isRunning() && clip.getFramePosition() < clip.getFrameLength()) {
					clip.start();
				}
			} catch (RuntimeException e) {
				logger.warn("Unable to " + (resume ? "resume" : "pause") + " clip", e);
			}
		}
	}

	private Clip openClip(AudioInputStream ais) {
		Clip newClip;
		try {
			newClip = AudioSystem.getClip();
		} catch (IllegalArgumentException | SecurityException e) {
			noAudioDevice = true;
			logger.warn("No audio device to play sounds on, sounds stay silent", e);
			return null;
		} catch (LineUnavailableException e) {
			logOpenFailure(e);
			return null;
		}
		try {
			newClip.open(ais);
			return newClip;
		} catch (LineUnavailableException | IOException | RuntimeException e) {
			newClip.close();
			logOpenFailure(e);
			return null;
		}
	}

	private void logOpenFailure(Exception e) {
		String message = "Unable to open a clip for sound " + describe();
		if (openFailureLogged) {
			logger.debug(message + ": " + e);
		} else {
			openFailureLogged = true;
			logger.warn(message, e);
		}
	}

	private String describe() {
		return null != url ? url.toString() : "(synthesized)";
	}
}
