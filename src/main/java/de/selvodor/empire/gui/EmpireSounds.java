/*
 * Supplies the game's sounds in two ways: findSound loads named resource clips once and caches
 * them, while createTitleSoundClip synthesizes the title tune one position at a time. For the
 * tune, a caller passes an instrument id and a position. The position picks a row of HARMONY (two
 * positions per row), a pass that ROUNDS uses to decide which pitched instruments play, or a step
 * of the snare pattern. When a note should sound, createTitleMelodySound multiplies a tone or
 * noise wave by an envelope, and the result becomes a Clip cached per instrument under its note
 * name, so later rows and passes reuse it. A null result means silence at that position.
 */
package de.selvodor.empire.gui;

import de.selvodor.empire.logic.Resources;
import de.selvodor.tools.MathUtil;
import de.selvodor.tools.ResourceFinder;
import de.selvodor.tools.gui.ApplicationSounds;
import de.selvodor.tools.sound.AbstractWave;
import de.selvodor.tools.sound.ConstantWave;
import de.selvodor.tools.sound.DynamicSoundMonoWaveCreator;
import de.selvodor.tools.sound.EnvelopeWave;
import de.selvodor.tools.sound.MultipliedWave;
import de.selvodor.tools.sound.Note;
import de.selvodor.tools.sound.PinkNoiseWave;
import de.selvodor.tools.sound.RepeatingWave;
import de.selvodor.tools.sound.SawDownWave;
import de.selvodor.tools.sound.SoundClip;
import de.selvodor.tools.sound.SquareWave;
import de.selvodor.tools.sound.TriangleWave;
import de.selvodor.tools.sound.Tuning;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;

public class EmpireSounds extends ApplicationSounds {

   /**
    * The ids double as indexes: 0 to 2 pick the column of HARMONY and ROUNDS, and all four pick
    * the clip map in titleClips, which createTitleSoundClip grows to four maps.
    */
   private static final int INSTRUMENT_ID_MELODY = 0;
   private static final int INSTRUMENT_ID_BASS = 1;
   private static final int INSTRUMENT_ID_XYLO = 2;
   private static final int INSTRUMENT_ID_SNARE = 3;
   /**
    * Sixty-four rows of two positions each, so one pass of the tune spans 128 positions; a null
    * cell is a rest for that instrument, and for the bass a null in the next row (wrapping from
    * the last row to the first) also changes its loudness and cache key.
    */
   private static String HARMONY[][] = {
      // spotless off
      //   MELODY   BASS  XYLO
      { "C2", "C0", "G3" }, // 1
      { "E2", null, "C4" },
      { "D2", null, "B3" },
      { "G1", null, "A3" },
      { "C2", "C0", "G3" }, // 2
      { null, null, "E3" },
      { "G2", null, "D3" },
      { null, null, "E3" },
      { "C2", "C0", "G3" }, // 3
      { "E2", null, "C4" },
      { "D2", null, "B3" },
      { "G1", "C0", "A3" },
      { "C2", "C0", "G3" }, // 4
      { null, null, "E3" },
      { "C2", null, "D3" },
      { null, null, "C3" },
      { "C2", "C0", "G3" }, // 5
      { "E2", null, "C4" },
      { "D2", null, "B3" },
      { "G1", null, "A3" },
      { "C2", "C0", "G3" }, // 6
      { null, null, "E3" },
      { "G2", null, "D3" },
      { null, null, "E3" },
      { "C2", "C0", "G3" }, // 7
      { "E2", null, "A3" },
      { "D2", null, "B3" },
      { "G1", "B-1", "D4" },
      { "C2", "C0", "G3" }, // 8
      { null, null, null },
      { null, null, "C4" },
      { null, null, "G3" },
      { "C2", "A-1", "E3" }, // 9
      { "E2", null, "F3" },
      { "D2", null, "G3" },
      { "A1", null, "A3" },
      { "C2", "E0", "B3" }, // 10
      { null, null, "A3" },
      { "G2", null, "C4" },
      { null, "D0", "A3" },
      { "C2", "A-1", "E3" }, // 11
      { "E2", null, "F3" },
      { "D2", null, "G3" },
      { "A1", null, "A3" },
      { "C2", "E0", "B3" }, // 12
      { null, null, "A3" },
      { "C2", null, "E3" },
      { null, null, "A3" },
      { "C2", "F0", null }, // 13
      { "D2", null, "A3" },
      { "E2", null, null },
      { "A1", "F0", "C4" },
      { "C2", "G0", null }, // 14
      { null, null, "B3" },
      { "G2", null, null },
      { null, null, "D4" },
      { "C2", "G-1", null }, // 15
      { "D2", null, "B3" },
      { "E2", null, null },
      { "G1", "A-1", "D4" },
      { "C2", "C0", null }, // 16
      { null, null, "C4" },
      { null, null, "C4" },
      { null, "G-1", "C4" }
      // spotless on
   };
   /**
    * Row r is the pass number modulo 4 and its columns follow the instrument ids: pass 0 plays
    * melody and bass, pass 1 melody and xylo, pass 2 bass and xylo, pass 3 all three, so the whole
    * cycle repeats after 512 positions.
    */
   private static boolean ROUNDS[][] = { { true, true, false }, { true, false, true }, { false, true, true }, { true, true, true } };
   // spotless off
   private static String SNARE_BEAT =
      "x...x...x...x.xxx.x...x.x.x...x.x.x...x.x.x...x.x.";
   // spotless on

   // ------------------------------------------------------------------------
   private ArrayList<HashMap<String, Clip>> titleClips = new ArrayList<HashMap<String, Clip>>();
   /**
    * Filled only by findSound and keyed by resource name; entries are never removed here, so each
    * sound is loaded at most once per instance.
    */
   private HashMap<String, SoundClip> eventSounds = new HashMap<String, SoundClip>();

   // ------------------------------------------------------------------------
   public EmpireSounds(ResourceFinder resourceFinder) {
      super(resourceFinder);
   }

   // ------------------------------------------------------------------------

   @Override
   public void init() {
      // do nothing
   }

   /**
    * Always yields null, so no event sound is produced as a stream by this class; findSound serves
    * them as loaded clips.
    */
   @Override
   public AudioInputStream createSound(Object eventKey) {
      return null;
   }

   @Override
   public SoundClip findSound(Object eventKey) {
      // The cast throws ClassCastException for a key that is not a String; a null key passes, and
      // since null is never stored, the result is null.
      String event = (String) eventKey;
      SoundClip retval = eventSounds.get(event);
      if ((null == retval) && (null != event)) {
         logger.trace("Loading sound " + event);
         // Reached only on the first request for a name; the clip is built from the URL that
         // Resources resolves for it and kept for every later call.
         retval = new SoundClip(Resources.getURLToResource(event));
         eventSounds.put(event, retval);
      }
      return retval;
   }

   /**
    * Returns the clip one instrument should start at position pos, or null for silence: an odd pos
    * for a pitched instrument, a rest cell, a pass in which ROUNDS mutes it, a dot in the snare
    * pattern, or an unknown id.
    */
   Clip createTitleSoundClip(int instrument, int pos) {
      // Grows the list lazily to one map per instrument id, so titleClips.get(instrument) below is
      // in range for ids 0 to 3.
      while (titleClips.size() < INSTRUMENT_ID_SNARE + 1) {
         titleClips.add(new HashMap<String, Clip>());
      }
      Clip retval = null;
      // A fresh wave creator and parameters are made on every call, cache hit or not; the last
      // argument is the note duration, which the bass doubles.
      AbstractWave.Params p =
         new AbstractWave.Params(new DynamicSoundMonoWaveCreator(), 0.0, 0.100);
      // Worked example: pos 130 gives i 65, h 1 and r 1, so the second row is read in the second
      // pass, where ROUNDS lets melody and xylo sound and mutes the bass.
      int i = pos / 2;
      int h = i % HARMONY.length;
      int r = (i / HARMONY.length) % ROUNDS.length;
      String clipKey = null;
      DynamicSoundMonoWaveCreator.Sound newSound = null;
      switch (instrument) {
         case INSTRUMENT_ID_SNARE:
            clipKey = "x";
            // The snare steps once per position rather than once per row, with pos wrapped to the
            // pattern length through MathUtil.modulo; every hit shares the single key "x".
            if ('x' == SNARE_BEAT.charAt(MathUtil.modulo(pos, SNARE_BEAT.length()))) {
               retval = titleClips.get(instrument).get(clipKey);
               if (null == retval) {
                  newSound = createTitleMelodySound(instrument, p, clipKey, null);
               }
            }
            break;
         case INSTRUMENT_ID_MELODY:
         case INSTRUMENT_ID_BASS:
         case INSTRUMENT_ID_XYLO:
            // Pitched instruments start notes only on even positions, at the start of a row.
            if (0 == (pos % 2)) {
               clipKey = HARMONY[h][instrument];
               // The row after h, wrapping from the last row to the first, tells the bass whether
               // a rest follows.
               String nextName = HARMONY[(h + 1) % HARMONY.length][instrument];
               if (ROUNDS[r][instrument] && (null != clipKey)) {
                  // A bass note before a rest is louder, so it is kept apart from the same note
                  // before another one.
                  if (INSTRUMENT_ID_BASS == instrument && null == nextName) {
                     clipKey += " held";
                  }
                  retval = titleClips.get(instrument).get(clipKey);
                  if (null == retval) {
                     // The bare note name is passed, not clipKey, so the added suffix never
                     // reaches the note lookup.
                     newSound = createTitleMelodySound(instrument, p, HARMONY[h][instrument], nextName);
                  }
               }
            }
            break;
      }
      // A clip is built only on a cache miss, and is stored under its note name (for the bass, and
      // whether a rest follows) so that the same sound is reused across all rows and passes.
      if ((null == retval) && (null != newSound)) {
         retval = SoundClip.soundClip(p.smwc, newSound).createClip();
         titleClips.get(instrument).put(clipKey, retval);
      }
      return retval;
   }

   /**
    * Builds the waves for one note and returns them multiplied into a single sound at the
    * instrument's volume; clipKey is read as a note name for the three pitched instruments and
    * ignored for the snare, and an unknown id yields null.
    */
   private DynamicSoundMonoWaveCreator.Sound createTitleMelodySound(int instrument, AbstractWave.Params p, String clipKey, String nextName) {
      DynamicSoundMonoWaveCreator.Sound newSound = null;
      final List<AbstractWave> w = new LinkedList<AbstractWave>();
      switch (instrument) {
         case INSTRUMENT_ID_MELODY: {
            double envelopeVolume = 0.2;
            // The note name becomes a frequency through the default tuning, and this triangle tone
            // is multiplied by the envelope below at volume 0.2.
            w.add(new TriangleWave(new RepeatingWave.Params(p, Tuning.defaultTuning().getFrequency(Note.get(clipKey)))));
            w.add(new EnvelopeWave(new EnvelopeWave.Parameters(p,
               envelopeVolume * 0.1,
               envelopeVolume * 0.1,
               envelopeVolume * 0.6,
               envelopeVolume * 0.2,
               0.0,
               0.3,
               0.2)));
            newSound = new DynamicSoundMonoWaveCreator.Sound(new MultipliedWave(p, w), envelopeVolume);
            break;
         }
         case INSTRUMENT_ID_BASS: {
            double envelopeVolume;
            if (null == nextName) {
               envelopeVolume = 0.6;
            }
            else {
               envelopeVolume = 0.2;
            }
            // The bass lasts twice as long as the other voices, 0.100 doubled to 0.200, and both
            // its tone and its envelope use these longer parameters.
            AbstractWave.Params p2 = new AbstractWave.Params(p.smwc, 0.0, p.duration * 2.0);
            w.add(new TriangleWave(new RepeatingWave.Params(p2, Tuning.defaultTuning().getFrequency(Note.get(clipKey)))));
            // The scaled levels come out as 0.06, 0.06, 0.36 and 0.12 before a rest, and as 0.02,
            // 0.02, 0.12 and 0.04 before another note.
            w.add(new EnvelopeWave(new EnvelopeWave.Parameters(p2,
               envelopeVolume * 0.1,
               envelopeVolume * 0.1,
               envelopeVolume * 0.6,
               envelopeVolume * 0.2,
               0.0,
               0.5,
               0.4)));
            newSound = new DynamicSoundMonoWaveCreator.Sound(new MultipliedWave(p2, w), envelopeVolume);
            break;
         }
         case INSTRUMENT_ID_XYLO: {
            double envelopeVolume = 0.1;
            double mainFrequency = Tuning.defaultTuning().getFrequency(Note.get(clipKey));
            // A square wave at the note's frequency gives the xylo its tone; in its envelope only
            // the second scaled argument is non-zero, 0.1 times 1.0.
            w.add(new SquareWave(new RepeatingWave.Params(p, mainFrequency)));
            w.add(new EnvelopeWave(new EnvelopeWave.Parameters(p,
               envelopeVolume * 0.0,
               envelopeVolume * 1.0,
               envelopeVolume * 0.0,
               envelopeVolume * 0.0,
               0.0,
               0.03,
               0.0)));
            newSound = new DynamicSoundMonoWaveCreator.Sound(new MultipliedWave(p, w), envelopeVolume);
            break;
         }
         case INSTRUMENT_ID_SNARE: {
            double envelopeVolume = 0.06;
            // No note is involved: pink noise with a constant 100.0 input, a falling saw at 30.0
            // and the envelope are multiplied together, so the same snare sound serves every hit.
            w.add(new PinkNoiseWave(p.smwc, new ConstantWave(100.0)));
            w.add(new SawDownWave(new RepeatingWave.Params(p, 30.0)));
            w.add(new EnvelopeWave(new EnvelopeWave.Parameters(p,
               envelopeVolume * 0.0,
               envelopeVolume * 0.1,
               envelopeVolume * 0.7,
               envelopeVolume * 0.2,
               0.0,
               0.4,
               0.3)));
            newSound = new DynamicSoundMonoWaveCreator.Sound(new MultipliedWave(p, w), envelopeVolume);
            break;
         }
      }
      return newSound;
   }
}
