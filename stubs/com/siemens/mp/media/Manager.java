package com.siemens.mp.media;

import java.io.IOException;
import java.io.InputStream;
import javax.microedition.media.MediaException;

/**
 * Stand-in for the Siemens device API class com.siemens.mp.media.Manager: makes a Player through
 * javax.microedition.media.Manager.
 */
public final class Manager {
	private Manager() {
	}

	/**
	 * The MIDI type names "audio/x-mid" and "audio/mid" are passed on as "audio/midi", the name the
	 * emulator knows. Throws MediaException if no player can be made for the type.
	 */
	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		String t = "audio/x-mid".equals(type) || "audio/mid".equals(type) ? "audio/midi" : type;
		javax.microedition.media.Player p = javax.microedition.media.Manager.createPlayer(stream, t);
		if (p == null) throw new MediaException("no player for " + type);
		return new Player(p);
	}
}
