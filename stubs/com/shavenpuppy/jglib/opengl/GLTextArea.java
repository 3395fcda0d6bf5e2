/*
 * Stand-in for the maker's library (not to be had), written from this project's calls:
 * a block of text in a GLFont, wrapped at spaces to the width set by setSize (0 = no wrapping).
 * The location is the block's top left corner (GL coordinates, y up). Drawing binds the font's
 * texture and uses the current GL colour and texture environment.
 */
package com.shavenpuppy.jglib.opengl;

import com.shavenpuppy.jglib.TextLayout;

import java.util.List;

import org.lwjgl.util.Rectangle;

public class GLTextArea implements GLRenderable {

	/**
	 * Where the text sits in the height set by setSize
	 */
	public enum VerticalAlignment {
		TOP, CENTERED, BOTTOM
	}

	private final StringBuilder text = new StringBuilder();
	private GLFont font;
	private int x, y, width, height;
	private TextLayout.HorizontalAlignment horizontalAlignment = TextLayout.HorizontalAlignment.LEFT;
	private VerticalAlignment verticalAlignment = VerticalAlignment.TOP;
	private TextLayout.Format format;

	/** The wrapped lines, or null when the text, font or width has changed since */
	private List<String> lines;

	public GLTextArea() {
	}

	public void setFont(GLFont font) {
		this.font = font;
		lines = null;
	}

	/**
	 * Cut the text to the given length
	 */
	public void setLength(int length) {
		text.setLength(length);
		lines = null;
	}

	public void append(String s) {
		text.append(s);
		lines = null;
	}

	/**
	 * @param width the width to wrap at, or 0
	 * @param height the height to align in, or 0
	 */
	public void setSize(int width, int height) {
		if (width != this.width) {
			lines = null;
		}
		this.width = width;
		this.height = height;
	}

	public void setLocation(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setHorizontalAlignment(TextLayout.HorizontalAlignment horizontalAlignment) {
		this.horizontalAlignment = horizontalAlignment;
	}

	public void setVerticalAlignment(VerticalAlignment verticalAlignment) {
		this.verticalAlignment = verticalAlignment;
	}

	public void setFormat(TextLayout.Format format) {
		this.format = format;
	}

	private List<String> getLines() {
		if (lines == null && font != null) {
			lines = TextLayout.wrap(font.getFont(), text.toString(), width);
		}
		return lines;
	}

	/**
	 * @return the height of the wrapped text: lines times the font's line height
	 */
	public int getTextHeight() {
		return font == null ? 0 : getLines().size() * font.getHeight();
	}

	public void render() {
		if (font == null) {
			return;
		}
		int top = y;
		if (height > 0 && verticalAlignment != VerticalAlignment.TOP) {
			int spare = height - getTextHeight();
			top -= verticalAlignment == VerticalAlignment.CENTERED ? spare / 2 : spare;
		}
		font.bind();
		Rectangle r = new Rectangle();
		int baseline = top - font.getAscent();
		for (String line : getLines()) {
			int lx = x;
			if (width > 0 && horizontalAlignment != TextLayout.HorizontalAlignment.LEFT) {
				int spare = width - font.getFont().getStringBounds(line, 0, line.length(), r).getWidth();
				lx += horizontalAlignment == TextLayout.HorizontalAlignment.CENTERED ? spare / 2 : spare;
			}
			GLString.draw(font, line, lx, baseline);
			baseline -= font.getHeight();
		}
	}
}
