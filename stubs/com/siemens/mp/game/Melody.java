package com.siemens.mp.game;

import javax.microedition.media.Manager;

/**
 * Stand-in for the Siemens device API class com.siemens.mp.game.Melody: a tune made by
 * MelodyComposer, sounded note by note with javax.microedition.media.Manager.playTone on a thread
 * of its own, so play() returns at once. Starting a melody cuts off the one playing before it.
 *
 * Mapping (a plausible reading of the values the game passes, not taken from Siemens docs):
 * note n is n semitones above C two octaves below middle C, so MIDI pitch = n + 36 and note 24 is
 * middle C (MIDI 60); the game's notes 19..58 span G3..A#6. Length codes 0..4 are a whole, half,
 * quarter, eighth and sixteenth note, and 5..9 the same dotted (1.5 times); codes past 9 repeat
 * that cycle. A quarter note is one beat, 60000 / BPM ms, so the game's code 4 at 500 BPM is 30 ms
 * and its code 9 at 200 BPM is 112 ms.
 */
public class Melody {
	private static volatile Thread playing;

	private final int[] pitches;
	private final int[] durations;

	Melody(int[] notes, int[] lengths, int bpm) {
		pitches = new int[notes.length];
		durations = new int[notes.length];
		for (int i = 0; i < notes.length; i++) {
			pitches[i] = Math.min(notes[i] + 36, 127);
			int ms = (240000 / bpm) >> (lengths[i] % 5);
			durations[i] = lengths[i] % 10 >= 5 ? ms * 3 / 2 : ms;
		}
	}

	/** Starts the melody and returns; failures to sound (e.g. no audio device) only end it early. */
	public void play() {
		Thread t = new Thread(this::sound, "Melody");
		t.setDaemon(true);
		playing = t;
		t.start();
	}

	private void sound() {
		try {
			for (int i = 0; i < pitches.length && playing == Thread.currentThread(); i++) {
				Manager.playTone(pitches[i], durations[i], 100);
				Thread.sleep(durations[i]);
			}
		} catch (Exception | LinkageError e) {
			// No tone device, or interrupted: the melody just stops.
		}
	}
}
