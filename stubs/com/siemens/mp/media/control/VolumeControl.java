package com.siemens.mp.media.control;

/**
 * Stand-in for the Siemens device API interface com.siemens.mp.media.control.VolumeControl: the
 * volume of a player, on a 0 to 100 scale.
 */
public interface VolumeControl {
	/** Sets the level (0 to 100) and returns the level the MIDP control reports. */
	int setLevel(int level);
}
