// Stand-in for the phone maker's sound API, which no registry serves. The speaker is a device:
// this plain stand-in plays nothing.
package com.nokia.mid.sound;

public class Sound {

	public static final int FORMAT_TONE = 1;

	/**
	 * Data and type are dropped here, whereas the Nokia class keeps the tone to play it.
	 */
	public Sound(byte[] data, int type) {
	}

	public void setGain(int gain) {
	}

	public void play(int loops) {
	}

	public void stop() {
	}
}
