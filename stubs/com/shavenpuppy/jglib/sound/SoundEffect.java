/*
 * Stand-in for the maker's library (not to be had), written from this project's calls:
 * one voice of a SoundPlayer. It keeps its state and plays nothing. A voice may be handed to
 * a new owner once it stops, so every change names the owner, and a change from anyone but the
 * current owner is ignored.
 */
package com.shavenpuppy.jglib.sound;

import com.shavenpuppy.jglib.openal.ALBuffer;

public class SoundEffect {

	private ALBuffer buffer;
	private Object owner;
	private boolean playing, looped, attenuated;
	private float gain, pitch;
	private final float[] position = new float[3], velocity = new float[3];

	/** Fade: ticks left, gain to reach, and whether to stop when it is reached */
	private int fadeTicks;
	private float fadeTarget;
	private boolean fadeStop;

	SoundEffect() {
	}

	/**
	 * Start playing a buffer for a new owner
	 */
	void start(ALBuffer buffer, Object owner) {
		this.buffer = buffer;
		this.owner = owner;
		playing = true;
		looped = buffer.isLooped();
		attenuated = true;
		gain = buffer.getGain();
		pitch = 1.0f;
		fadeTicks = 0;
		position[0] = position[1] = position[2] = 0.0f;
		velocity[0] = velocity[1] = velocity[2] = 0.0f;
	}

	/**
	 * Advance one frame: move the fade on; a sound that does not loop is over (it is silent)
	 */
	void tick() {
		if (fadeTicks > 0) {
			gain += (fadeTarget - gain) / fadeTicks;
			if (-- fadeTicks == 0 && fadeStop) {
				playing = false;
			}
		}
		if (!looped) {
			playing = false;
		}
	}

	boolean isPlaying() {
		return playing;
	}

	public ALBuffer getBuffer() {
		return buffer;
	}

	public void setGain(float gain, Object owner) {
		if (owner == this.owner) {
			this.gain = gain;
		}
	}

	/**
	 * Move the gain to targetGain over the given number of frames
	 * @param stopWhenDone stop the sound when the gain gets there
	 */
	public void setFade(int ticks, float targetGain, boolean stopWhenDone, Object owner) {
		if (owner == this.owner) {
			fadeTicks = Math.max(1, ticks);
			fadeTarget = targetGain;
			fadeStop = stopWhenDone;
		}
	}

	public void setLooped(boolean looped, Object owner) {
		if (owner == this.owner) {
			this.looped = looped;
		}
	}

	public void setPitch(float pitch, Object owner) {
		if (owner == this.owner) {
			this.pitch = pitch;
		}
	}

	public void setAttenuated(boolean attenuated, Object owner) {
		if (owner == this.owner) {
			this.attenuated = attenuated;
		}
	}

	public void setPosition(float x, float y, float z, Object owner) {
		if (owner == this.owner) {
			position[0] = x;
			position[1] = y;
			position[2] = z;
		}
	}

	public void setVelocity(float x, float y, float z, Object owner) {
		if (owner == this.owner) {
			velocity[0] = x;
			velocity[1] = y;
			velocity[2] = z;
		}
	}

	public void stop(Object owner) {
		if (owner == this.owner) {
			playing = false;
		}
	}
}
