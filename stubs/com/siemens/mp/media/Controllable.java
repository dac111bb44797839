package com.siemens.mp.media;

/**
 * Stand-in for the Siemens device API interface com.siemens.mp.media.Controllable: something that
 * hands out controls by name.
 */
public interface Controllable {
	/** The control of that name (e.g. "VolumeControl"), or null if there is none. */
	Object getControl(String controlType);
}
