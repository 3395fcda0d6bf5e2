/*
 * Stand-in for the maker's library (not to be had), written from this project's calls:
 * a line of text of limited length, drawn in a GLFont with its baseline starting at the
 * location (GL coordinates, y up). Drawing binds the font's texture and uses the current GL
 * colour and texture environment.
 */
package com.shavenpuppy.jglib.opengl;

import com.shavenpuppy.jglib.Font;
import com.shavenpuppy.jglib.Glyph;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.Rectangle;

public class GLString implements GLRenderable {

	private final int capacity;
	private GLFont font;
	private String text = "";
	private int x, y;

	/** Width of the text as last laid out */
	private int width;
	private boolean laidOut;

	/**
	 * @param capacity the most characters the string holds
	 */
	public GLString(int capacity) {
		this.capacity = capacity;
	}

	public int capacity() {
		return capacity;
	}

	public void setFont(GLFont font) {
		this.font = font;
		laidOut = false;
	}

	/**
	 * Set the text, cut to the capacity
	 */
	public void setText(String text) {
		this.text = text.length() > capacity ? text.substring(0, capacity) : text;
		laidOut = false;
	}

	public String getText() {
		return text;
	}

	public void setLocation(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Measure the text in the current font
	 */
	public void layout() {
		width = font == null ? 0 : font.getFont().getStringBounds(text, 0, text.length(), new Rectangle()).getWidth();
		laidOut = true;
	}

	/**
	 * @return dest, holding the box the text covers: from the location's x, and from the
	 * descent below the baseline to the ascent above it
	 */
	public Rectangle getBounds(Rectangle dest) {
		if (!laidOut) {
			layout();
		}
		if (font == null) {
			dest.setBounds(x, y, 0, 0);
		} else {
			dest.setBounds(x, y - font.getDescent(), width, font.getAscent() + font.getDescent());
		}
		return dest;
	}

	/**
	 * @return the index of the character at x (y is not looked at); the text length past its end
	 */
	public int getCharIndexAt(int x, int y) {
		if (font == null) {
			return 0;
		}
		Font f = font.getFont();
		int pen = this.x;
		for (int i = 0; i < text.length(); i ++) {
			pen += f.map(text.charAt(i)).getWidth();
			if (x < pen) {
				return i;
			}
		}
		return text.length();
	}

	public void render() {
		if (font == null || text.length() == 0) {
			return;
		}
		font.bind();
		draw(font, text, x, y);
	}

	/**
	 * Draw text with its baseline starting at (x, y); the font's texture must be bound
	 */
	static void draw(GLFont font, String text, int x, int y) {
		Font f = font.getFont();
		float tw = font.getImageWidth(), th = font.getImageHeight();
		int y0 = y - f.getDescent(), y1 = y + f.getAscent(), cell = f.getAscent() + f.getDescent();
		GL11.glBegin(GL11.GL_QUADS);
		for (int i = 0; i < text.length(); i ++) {
			Glyph g = f.map(text.charAt(i));
			int w = g.getWidth();
			float tx0 = g.getX() / tw, tx1 = (g.getX() + w) / tw, ty0 = g.getY() / th, ty1 = (g.getY() + cell) / th;
			GL11.glTexCoord2f(tx0, ty1); GL11.glVertex2i(x, y0);
			GL11.glTexCoord2f(tx1, ty1); GL11.glVertex2i(x + w, y0);
			GL11.glTexCoord2f(tx1, ty0); GL11.glVertex2i(x + w, y1);
			GL11.glTexCoord2f(tx0, ty0); GL11.glVertex2i(x, y1);
			x += w;
		}
		GL11.glEnd();
	}

	public String toString() {
		return text;
	}
}
