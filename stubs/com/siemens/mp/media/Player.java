package com.siemens.mp.media;

import javax.microedition.media.MediaException;

/**
 * Stand-in for the Siemens device API class com.siemens.mp.media.Player: hands everything on to
 * one javax.microedition.media.Player made by Manager.createPlayer.
 */
public class Player implements Controllable {
	private final javax.microedition.media.Player player;

	Player(javax.microedition.media.Player player) {
		this.player = player;
	}

	/** -1 loops for ever, n > 0 plays n times. */
	public void setLoopCount(int count) {
		player.setLoopCount(count);
	}

	public void realize() throws MediaException {
		player.realize();
	}

	public void start() throws MediaException {
		player.start();
	}

	public void stop() throws MediaException {
		player.stop();
	}

	/** Only "VolumeControl" (short or fully qualified) is offered, when the MIDP player has one. */
	public Object getControl(String controlType) {
		String name = controlType.substring(controlType.lastIndexOf('.') + 1);
		if (!name.equals("VolumeControl")) return null;
		Object c = player.getControl(name);
		if (!(c instanceof javax.microedition.media.control.VolumeControl)) return null;
		javax.microedition.media.control.VolumeControl vc = (javax.microedition.media.control.VolumeControl)c;
		return (com.siemens.mp.media.control.VolumeControl)vc::setLevel;
	}
}
