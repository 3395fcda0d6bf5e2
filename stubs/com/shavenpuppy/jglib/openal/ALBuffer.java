/*
 * Stand-in for the maker's library (not to be had), written from this project's calls:
 * a sound. No sound files are shipped, so every buffer is silence; it keeps the gain and
 * looped attributes it is loaded with.
 */
package com.shavenpuppy.jglib.openal;

import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.util.XMLUtil;

import org.w3c.dom.Element;

public class ALBuffer extends Resource {

	public static final long serialVersionUID = 1L;

	private float gain = 1.0f;
	private boolean looped;

	public ALBuffer(String name) {
		super(name);
	}

	public void load(Element element, Resource.Loader loader) throws Exception {
		super.load(element, loader);
		gain = XMLUtil.getFloat(element, "gain", 1.0f);
		looped = XMLUtil.getBoolean(element, "looped", false);
	}

	/**
	 * @return the gain the sound is played at
	 */
	public float getGain() {
		return gain;
	}

	/**
	 * @return true if the sound plays until stopped
	 */
	public boolean isLooped() {
		return looped;
	}
}
