/*
 * Plain stand-in for the Nokia UI API's Sound, the phone's tone player (a device), which is not
 * served by any registry. It keeps the tone data it is given and plays nothing; null data, from a
 * resource that did not load, is accepted.
 */
package com.nokia.mid.sound;

public class Sound {

	private final byte[] data;
	private boolean playing;

	public Sound(byte[] data, int type) {
		this.data = data;
	}

	public void play(int loops) {
		playing = data != null && loops >= 0;
	}

	public void stop() {
		playing = false;
	}
}
