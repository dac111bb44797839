package com.siemens.mp.game;

/**
 * Stand-in for the Siemens device API class com.siemens.mp.game.MelodyComposer: collects notes and
 * a tempo and turns them into a Melody. The meaning of the numbers is documented on Melody.
 */
public class MelodyComposer {
	private int[] notes = new int[16];
	private int[] lengths = new int[16];
	private int count;
	private int bpm = 120;

	public MelodyComposer() {
	}

	/** Drops all notes; the tempo is kept. */
	public void resetMelody() {
		count = 0;
	}

	public void setBPM(int bpm) {
		this.bpm = bpm;
	}

	public void appendNote(int note, int length) {
		if (count == notes.length) {
			notes = java.util.Arrays.copyOf(notes, count * 2);
			lengths = java.util.Arrays.copyOf(lengths, count * 2);
		}
		notes[count] = note;
		lengths[count++] = length;
	}

	/** A Melody of the notes so far; later changes to this composer do not touch it. */
	public Melody getMelody() {
		return new Melody(java.util.Arrays.copyOf(notes, count), java.util.Arrays.copyOf(lengths, count), bpm);
	}
}
