/*
 * Stand-in for the maker's library (not to be had), written from this project's calls:
 * one character of a Font: its advance width and where its cell lies in the font's glyph
 * image (cells are the font's ascent + descent high, with the baseline ascent from the top).
 */
package com.shavenpuppy.jglib;

public class Glyph {

	private final int width, x, y;

	public Glyph(int width, int x, int y) {
		this.width = width;
		this.x = x;
		this.y = y;
	}

	/**
	 * @return the advance width in pixels
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * @return the left of the glyph's cell in the glyph image
	 */
	public int getX() {
		return x;
	}

	/**
	 * @return the top of the glyph's cell in the glyph image
	 */
	public int getY() {
		return y;
	}
}
