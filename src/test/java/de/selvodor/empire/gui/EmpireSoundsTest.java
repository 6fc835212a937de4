package de.selvodor.empire.gui;

import static org.junit.jupiter.api.Assertions.*;

import de.selvodor.empire.logic.Resources;
import de.selvodor.tools.sound.Note;
import de.selvodor.tools.sound.SoundClip;
import de.selvodor.tools.sound.Tuning;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The game's sounds through EmpireSounds as EmpireMainWindow uses it: a clip (or null) per title step and
 * instrument, and event sounds found by file name and played.
 * <p>
 * This machine has no audio device to open a Clip on, so these tests go up to the audio data only: for the
 * test thread, Java Sound finds a stand-in device (StandInAudio below, a MixerProvider found through the
 * thread's context class loader) whose clips keep the AudioInputStream SoundClip opens them with. Nothing is
 * played. (If an earlier test in this JVM made SoundClip try the real, missing device, SoundClip gives up on
 * audio for good and the clips here stay null.)
 */
class EmpireSoundsTest {

	private static final int MELODY = 0, BASS = 1, XYLO = 2, SNARE = 3;

	@TempDir
	Path tempDir;
	private ClassLoader contextClassLoader;

	@Test
	void titleMusicAsksForASoundOnlyWhereTheScoreHasANote() {
		EmpireSounds sounds = new EmpireSounds(null);
		// step; then 1 where melody, bass, xylophone, snare sound. A step is half a beat; beat b is
		// HARMONY row b % 64 in pass (b / 64) % 4 of ROUNDS; the snare reads SNARE_BEAT at every step.
		int[][] score = {
				{ 0, 1, 1, 0, 1 }, // row 0 {C2, C0, G3}, pass 0 without xylophone, snare 'x'
				{ 1, 0, 0, 0, 0 }, // half beat: tonal voices wait, snare '.'
				{ 2, 1, 0, 0, 0 }, // row 1 {E2, -, C4}
				{ 15, 0, 0, 0, 1 }, // the snare also plays between the beats
				{ 58, 0, 0, 0, 1 }, // row 29 all silent
				{ 128, 1, 0, 1, 0 }, // row 0 in pass 1 without bass, snare 28 '.'
				{ 256, 0, 1, 1, 0 }, // pass 2 without melody, snare 6 '.'
				{ 384, 1, 1, 1, 1 }, // pass 3 all, snare 34 'x'
				{ 512, 1, 1, 0, 1 } }; // pass 0 again, snare 12 'x'
		for (int[] beat : score) {
			for (int instrument = MELODY; instrument <= SNARE; instrument++) {
				Clip clip = sounds.createTitleSoundClip(instrument, beat[0]);
				assertEquals(1 == beat[1 + instrument], null != clip, "step " + beat[0] + ", instrument " + instrument);
			}
		}
		// one clip per note name, played again wherever the note comes back
		assertSame(sounds.createTitleSoundClip(MELODY, 0), sounds.createTitleSoundClip(MELODY, 8));
	}

	@Test
	void titleNotesHaveThePitchOfTheirNames() {
		EmpireSounds sounds = new EmpireSounds(null);
		assertPitch("C2", sounds.createTitleSoundClip(MELODY, 0));
		assertPitch("G1", sounds.createTitleSoundClip(MELODY, 6));
	}

	@Test
	void findSoundLoadsAFileOnceAndKeepsIt() throws Exception {
		EmpireSounds sounds = new EmpireSounds(null);
		SoundClip fire = sounds.findSound("Fire.wav");
		assertSame(fire, sounds.findSound("Fire.wav"));
		Clip clip = fire.play(); // as EmpireMainWindow.playSound does
		assertNotNull(clip, "no clip for Fire.wav");
		assertSame(clip, fire.play());
		StandInClip data = data(clip);
		assertEquals(1, data.opens, "Fire.wav loaded once");
		try (AudioInputStream file = AudioSystem.getAudioInputStream(Resources.getURLToResource("Fire.wav"))) {
			assertArrayEquals(file.readAllBytes(), data.pcm);
		}
		// what the window may ask for as well: no name, and a file that is not there
		assertNull(sounds.findSound(null));
		assertNull(sounds.findSound("NoSuchSound.wav").play());
	}

	// ------------------------------------------------------------------------

	/** Measures the pitch from the rising zero crossings of the clip's PCM data. */
	private static void assertPitch(String note, Clip clip) {
		assertNotNull(clip, "no clip for " + note);
		StandInClip data = data(clip);
		AudioFormat f = data.format;
		assertEquals(16, f.getSampleSizeInBits());
		assertEquals(1, f.getChannels());
		assertFalse(f.isBigEndian());
		double first = -1.0, last = -1.0;
		int periods = -1;
		int previous = 0, previousIndex = 0;
		for (int i = 0; i < data.pcm.length / 2; i++) {
			int s = (short) ((data.pcm[2 * i] & 0xff) | (data.pcm[2 * i + 1] << 8));
			if (0 == s) {
				continue; // zero is no side of a crossing (the fading end rounds to 0)
			}
			if (previous < 0 && s > 0) {
				last = (previousIndex + (i - previousIndex) * (double) -previous / (s - previous)) / f.getSampleRate();
				if (first < 0.0) {
					first = last;
				}
				periods++;
			}
			previous = s;
			previousIndex = i;
		}
		assertTrue(periods >= 2, note + ": " + periods + " periods");
		double expected = Tuning.defaultTuning().getFrequency(Note.get(note));
		assertEquals(expected, periods / (last - first), expected * 0.002, note);
	}

	private static StandInClip data(Clip clip) {
		return (StandInClip) Proxy.getInvocationHandler(clip);
	}

	@BeforeEach
	void standInAudioDevice() throws IOException {
		String service = "META-INF/services/" + MixerProvider.class.getName();
		Path list = Files.writeString(tempDir.resolve("MixerProvider"), StandInAudio.class.getName());
		contextClassLoader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(new ClassLoader(contextClassLoader) {
			@Override
			protected Enumeration<URL> findResources(String name) throws IOException {
				return Collections.enumeration(service.equals(name) ? List.of(list.toUri().toURL()) : List.of());
			}
		});
	}

	@AfterEach
	void noAudioDevice() {
		Thread.currentThread().setContextClassLoader(contextClassLoader);
	}

	/** Stand-in audio device with one mixer that gives clips. */
	public static class StandInAudio extends MixerProvider {
		private static final Mixer.Info INFO = new Mixer.Info("EmpireSoundsTest", "test", "stand-in", "1") {
		};

		@Override
		public Mixer.Info[] getMixerInfo() {
			return new Mixer.Info[] { INFO };
		}

		@Override
		public Mixer getMixer(Mixer.Info info) {
			return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class<?>[] { Mixer.class },
					(proxy, m, args) -> switch (m.getName()) {
					case "getMixerInfo" -> INFO;
					case "isLineSupported" -> Clip.class == ((Line.Info) args[0]).getLineClass();
					case "getLine" -> Proxy.newProxyInstance(Clip.class.getClassLoader(), new Class<?>[] { Clip.class },
							new StandInClip());
					case "getMaxLines" -> AudioSystem.NOT_SPECIFIED;
					default -> StandInClip.nothing(proxy, m, args);
					});
		}
	}

	/** A clip that keeps the audio it is opened with and plays nothing. */
	private static class StandInClip implements InvocationHandler {
		AudioFormat format;
		byte[] pcm;
		int opens;

		@Override
		public Object invoke(Object proxy, Method m, Object[] args) throws IOException {
			if ("open".equals(m.getName()) && null != args && args[0] instanceof AudioInputStream) {
				format = ((AudioInputStream) args[0]).getFormat();
				pcm = ((AudioInputStream) args[0]).readAllBytes();
				opens++;
				return null;
			}
			return nothing(proxy, m, args);
		}

		static Object nothing(Object proxy, Method m, Object[] args) {
			switch (m.getName()) {
			case "equals":
				return proxy == args[0];
			case "hashCode":
				return System.identityHashCode(proxy);
			case "toString":
				return "stand-in";
			}
			Class<?> type = m.getReturnType();
			if (boolean.class == type) {
				return false;
			}
			if (int.class == type) {
				return 0;
			}
			if (long.class == type) {
				return 0L;
			}
			if (float.class == type) {
				return 0f;
			}
			return null;
		}
	}
}
