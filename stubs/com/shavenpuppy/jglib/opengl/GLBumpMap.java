/*
 * Stand-in for the maker's library (not to be had), written from this project's calls:
 * a normal map made from a height map (one byte a texel); each texel holds its surface normal
 * packed as RGB (n * 0.5 + 0.5). The height map wraps at its edges, like the tiled texture.
 */
package com.shavenpuppy.jglib.opengl;

import com.shavenpuppy.jglib.Image;

import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Vector3f;

public class GLBumpMap extends GLTexture {

	public static final long serialVersionUID = 1L;

	/** Height of a full-scale (255) texel, in texels */
	private final float scale;

	public GLBumpMap(String name, Image heightMap, float scale) {
		super(name, heightMap, GL11.GL_TEXTURE_2D, GL11.GL_RGB, GL11.GL_LINEAR, GL11.GL_LINEAR, false);
		this.scale = scale;
	}

	/**
	 * Get the unit surface normal at a texel of the height map
	 */
	protected final Vector3f getNormal(ByteBuffer heights, int x, int y, Vector3f dest) {
		float dx = height(heights, x + 1, y) - height(heights, x - 1, y);
		float dy = height(heights, x, y + 1) - height(heights, x, y - 1);
		dest.set(-dx * scale / 2.0f, -dy * scale / 2.0f, 1.0f);
		dest.normalise();
		return dest;
	}

	private float height(ByteBuffer heights, int x, int y) {
		x = (x + width) % width;
		y = (y + height) % height;
		return (heights.get(x + y * width) & 0xFF) / 255.0f;
	}

	protected int getSourceFormat() {
		return GL11.GL_RGB;
	}

	protected ByteBuffer getTexels() {
		ByteBuffer heights = image.getData();
		ByteBuffer ret = BufferUtils.createByteBuffer(width * height * 3);
		Vector3f n = new Vector3f();
		for (int y = 0; y < height; y ++) {
			for (int x = 0; x < width; x ++) {
				getNormal(heights, x, y, n);
				ret.put((byte) (int) ((n.x * 0.5f + 0.5f) * 255.0f));
				ret.put((byte) (int) ((n.y * 0.5f + 0.5f) * 255.0f));
				ret.put((byte) (int) ((n.z * 0.5f + 0.5f) * 255.0f));
			}
		}
		ret.flip();
		return ret;
	}
}
