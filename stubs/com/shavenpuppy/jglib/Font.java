/*
 * Stand-in for the maker's library (not to be had), written from this project's calls:
 * the metrics and glyphs of a font (see opengl.GLFont, which makes them).
 */
package com.shavenpuppy.jglib;

import org.lwjgl.util.Rectangle;

public class Font {

	private final int ascent, descent, height;

	/** Glyphs by character; characters without one draw as '?' */
	private final Glyph[] glyphs;

	public Font(int ascent, int descent, int height, Glyph[] glyphs) {
		this.ascent = ascent;
		this.descent = descent;
		this.height = height;
		this.glyphs = glyphs;
	}

	public int getAscent() {
		return ascent;
	}

	public int getDescent() {
		return descent;
	}

	/**
	 * @return the distance between baselines
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * @return the glyph that draws a character
	 */
	public Glyph map(char c) {
		Glyph g = c < glyphs.length ? glyphs[c] : null;
		return g == null ? glyphs['?'] : g;
	}

	/**
	 * Measure text[start..end) set on a baseline at y = 0
	 * @return dest, holding (0, -descent, width, ascent + descent)
	 */
	public Rectangle getStringBounds(CharSequence text, int start, int end, Rectangle dest) {
		int width = 0;
		for (int i = start; i < end; i ++) {
			width += map(text.charAt(i)).getWidth();
		}
		dest.setBounds(0, -descent, width, ascent + descent);
		return dest;
	}
}
