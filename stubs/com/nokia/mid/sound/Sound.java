/*
 * Plain stand-in for the Nokia UI API's Sound, the phone's tone player (a device), which is not
 * served by any registry. It takes the tone data and plays nothing; null data, from a resource
 * that did not load, is accepted.
 */
package com.nokia.mid.sound;

public class Sound {

	public Sound(byte[] data, int type) {
	}

	public void play(int loops) {
	}

	public void stop() {
	}
}
