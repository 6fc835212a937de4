package de.selvodor.tools.sound;

import java.io.ByteArrayInputStream;
import java.util.Objects;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

/**
 * Renders synthesized sounds (waves) into mono 16-bit signed little-endian PCM at 22050 Hz.
 */
public class DynamicSoundMonoWaveCreator {
	static final float SAMPLE_RATE = 22050.0f;
	/** Longest sound rendered, in seconds, against waves that never end. */
	static final double MAX_DURATION = 60.0;

	/**
	 * A wave to be rendered from time 0 to its end. volume (0..1 of full scale) is the loudest
	 * level the sound may reach: values of the wave beyond +-volume are clipped to it.
	 */
	public static class Sound {
		final AbstractWave wave;
		final double volume;

		public Sound(AbstractWave wave, double volume) {
			this.wave = Objects.requireNonNull(wave, "wave");
			this.volume = volume;
		}
	}

	private final AudioFormat format;

	public DynamicSoundMonoWaveCreator() {
		format = new AudioFormat(SAMPLE_RATE, 16, 1, true, false);
	}

	float getSampleRate() {
		return format.getSampleRate();
	}

	/** The number of samples of the sound: from time 0 to the end of its wave. */
	int getSampleCount(Sound sound) {
		double end = sound.wave.getEnd();
		if (!(end <= MAX_DURATION)) {
			throw new IllegalArgumentException("sound must end within " + MAX_DURATION + " s, ends at " + end);
		}
		return Math.max(0, (int) Math.round(end * getSampleRate()));
	}

	/** The sound as PCM data in this creator's format. */
	byte[] createPcm(Sound sound) {
		int n = getSampleCount(sound);
		double limit = Math.max(0.0, Math.min(1.0, sound.volume));
		byte[] data = new byte[2 * n];
		double rate = getSampleRate();
		for (int i = 0; i < n; i++) {
			double v = sound.wave.getValue(i / rate);
			if (Double.isNaN(v)) {
				v = 0.0;
			}
			v = Math.max(-limit, Math.min(limit, v));
			int s = (int) Math.round(v * Short.MAX_VALUE);
			data[2 * i] = (byte) s;
			data[2 * i + 1] = (byte) (s >> 8);
		}
		return data;
	}

	/** The sound as a stream in this creator's format. */
	AudioInputStream createAudioInputStream(Sound sound) {
		byte[] data = createPcm(sound);
		return new AudioInputStream(new ByteArrayInputStream(data), format, data.length / format.getFrameSize());
	}
}
