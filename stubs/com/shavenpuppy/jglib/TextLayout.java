/*
 * Stand-in for the maker's library (not to be had), written from this project's calls:
 * breaks text into lines that fit a width, at spaces and newlines.
 */
package com.shavenpuppy.jglib;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.util.Rectangle;

public class TextLayout {

	/**
	 * Where each line sits across the width
	 */
	public enum HorizontalAlignment {
		LEFT, CENTERED, RIGHT
	}

	/**
	 * A text format (the stand-in has none to choose from)
	 */
	public static final class Format {
		private Format() {
		}
	}

	private TextLayout() {
	}

	/**
	 * @param width the widest a line may be, or 0 for no limit; a word wider than that gets a
	 * line to itself
	 * @return the lines
	 */
	public static List<String> wrap(Font font, String text, int width) {
		List<String> lines = new ArrayList<String>();
		Rectangle r = new Rectangle();
		for (String para : text.split("\n", -1)) {
			int start = 0, end = 0;
			while (end < para.length()) {
				int next = para.indexOf(' ', end + 1);
				if (next == -1) {
					next = para.length();
				}
				if (width > 0 && end > start && font.getStringBounds(para, start, next, r).getWidth() > width) {
					lines.add(para.substring(start, end));
					start = end + 1;
				}
				end = next;
			}
			lines.add(para.substring(Math.min(start, para.length())));
		}
		return lines;
	}
}
