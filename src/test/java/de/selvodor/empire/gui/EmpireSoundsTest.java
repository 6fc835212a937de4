package de.selvodor.empire.gui;

import static org.junit.jupiter.api.Assertions.*;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import org.junit.jupiter.api.Test;

import de.selvodor.empire.logic.Resources;
import de.selvodor.tools.sound.SoundClip;

/**
 * The game's sounds through EmpireSounds as EmpireMainWindow uses it: a clip (or null) per title step and
 * instrument, and event sounds found by file name and played.
 * <p>
 * This machine has no audio device to open a Clip on, so these tests go up to the audio data of the clips of
 * the test device StandInAudio. Nothing is played.
 */
class EmpireSoundsTest {

	private static final int MELODY = 0, BASS = 1, XYLO = 2, SNARE = 3;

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
	void findSoundLoadsAFileOnceAndKeepsIt() throws Exception {
		EmpireSounds sounds = new EmpireSounds(null);
		SoundClip fire = sounds.findSound("Fire.wav");
		assertSame(fire, sounds.findSound("Fire.wav"));
		Clip clip = fire.play(); // as EmpireMainWindow.playSound does
		assertNotNull(clip, "no clip for Fire.wav");
		assertSame(clip, fire.play());
		StandInAudio.StandInClip data = StandInAudio.data(clip);
		assertEquals(1, data.opens, "Fire.wav loaded once");
		try (AudioInputStream file = AudioSystem.getAudioInputStream(Resources.getURLToResource("Fire.wav"))) {
			assertArrayEquals(file.readAllBytes(), data.pcm);
		}
		// what the window may ask for as well: no name, and a file that is not there
		assertNull(sounds.findSound(null));
		assertNull(sounds.findSound("NoSuchSound.wav").play());
	}
}
