// Stands in for the maker's library (com.shavenpuppy.jglib); written from this project's calls only.
package com.shavenpuppy.jglib.util;

/**
 * Splits a line on whitespace; a double-quoted run is one token, without its quotes. An
 * unterminated quote runs to the end of the line.
 */
public class ImprovedStringTokenizer {

	private final String text;
	private int pos;

	public ImprovedStringTokenizer(String text) {
		this.text = text;
	}

	private void skip() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos ++;
		}
	}

	public boolean hasMoreTokens() {
		skip();
		return pos < text.length();
	}

	public String nextToken() {
		if (!hasMoreTokens()) {
			throw new java.util.NoSuchElementException();
		}
		int start = pos;
		if (text.charAt(pos) == '"') {
			int end = text.indexOf('"', pos + 1);
			if (end == -1) {
				pos = text.length();
				return text.substring(start + 1);
			}
			pos = end + 1;
			return text.substring(start + 1, end);
		}
		while (pos < text.length() && !Character.isWhitespace(text.charAt(pos))) {
			pos ++;
		}
		return text.substring(start, pos);
	}
}
