/*
 * Stand-in for the maker's library (not to be had), written from this project's calls:
 * a fixed set of voices. allocate() hands a stopped voice to an owner; play(), once a frame,
 * moves fades on and stops voices whose (silent) sound is over. Nothing is heard.
 */
package com.shavenpuppy.jglib.sound;

import com.shavenpuppy.jglib.openal.ALBuffer;

public class SoundPlayer {

	private final SoundEffect[] voices;

	public SoundPlayer(int voices) {
		this.voices = new SoundEffect[voices];
	}

	public void create() throws Exception {
		for (int i = 0; i < voices.length; i ++) {
			voices[i] = new SoundEffect();
		}
	}

	public void destroy() {
		for (int i = 0; i < voices.length; i ++) {
			voices[i] = null;
		}
	}

	/**
	 * Start a buffer playing for an owner
	 * @return the voice, or null if buf is null or every voice is busy
	 */
	public SoundEffect allocate(ALBuffer buf, Object owner) {
		if (buf == null) {
			return null;
		}
		for (SoundEffect fx : voices) {
			if (fx != null && !fx.isPlaying()) {
				fx.start(buf, owner);
				return fx;
			}
		}
		return null;
	}

	/**
	 * Advance every playing voice one frame
	 */
	public void play() {
		for (SoundEffect fx : voices) {
			if (fx != null && fx.isPlaying()) {
				fx.tick();
			}
		}
	}
}
