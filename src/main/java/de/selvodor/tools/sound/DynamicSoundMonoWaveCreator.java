package de.selvodor.tools.sound;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

/**
 * Renders synthesized sounds (waves) into mono 16-bit signed little-endian PCM at 22050 Hz.
 */
public class DynamicSoundMonoWaveCreator {
	static final float SAMPLE_RATE = 22050.0f;

	/**
	 * A wave to be rendered from time 0 to its end. volume (0..1 of full scale) is the loudest
	 * level the sound may reach: values of the wave beyond +-volume are clipped to it.
	 */
	public static class Sound {
		final AbstractWave wave;
		final double volume;

		public Sound(AbstractWave wave, double volume) {
			this.wave = wave;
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
		return (int) Math.round(sound.wave.getEnd() * getSampleRate());
	}

	/** The sound as PCM data in this creator's format. */
	byte[] createPcm(Sound sound) {
		int n = getSampleCount(sound);
		byte[] data = new byte[2 * n];
		double rate = getSampleRate();
		for (int i = 0; i < n; i++) {
			double v = sound.wave.getValue(i / rate);
			v = Math.max(-sound.volume, Math.min(sound.volume, v));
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
