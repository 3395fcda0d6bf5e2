// Stands in for the maker's library (com.shavenpuppy.jglib); written from this project's calls only.
package com.shavenpuppy.jglib;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An image held in a direct byte buffer. Types and bytes per pixel: 0 RGB (3), 1 RGBA (4),
 * 2 luminance (1), 3 luminance + alpha (2), 4 ARGB (4), 5 ABGR (4), 6 BGR (3), 7 BGRA (4),
 * 8 alpha (1).
 */
public class Image implements Serializable {

	public static final long serialVersionUID = 1L;

	private static final int[] BYTES_PER_PIXEL = {3, 4, 1, 2, 4, 4, 3, 4, 1};

	private final int width, height, type;
	private transient ByteBuffer data;

	public Image(int width, int height, int type) {
		this.width = width;
		this.height = height;
		this.type = type;
		data = ByteBuffer.allocateDirect(width * height * BYTES_PER_PIXEL[type]).order(ByteOrder.nativeOrder());
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getType() {
		return type;
	}

	/**
	 * @return the pixel data (always the same buffer)
	 */
	public ByteBuffer getData() {
		return data;
	}
}
