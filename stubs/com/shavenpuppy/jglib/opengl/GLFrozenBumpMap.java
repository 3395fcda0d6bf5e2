/*
 * Stand-in for the maker's library (not to be had), written from this project's calls:
 * a bump map lit once by a fixed light direction; each texel holds the brightness
 * max(0, normal . light) as grey.
 */
package com.shavenpuppy.jglib.opengl;

import com.shavenpuppy.jglib.Image;

import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Vector3f;

public class GLFrozenBumpMap extends GLBumpMap {

	public static final long serialVersionUID = 1L;

	/** Unit direction towards the light */
	private final Vector3f light;

	public GLFrozenBumpMap(String name, Image heightMap, float scale, Vector3f light) {
		super(name, heightMap, scale);
		this.light = light;
	}

	protected int getSourceFormat() {
		return GL11.GL_LUMINANCE;
	}

	protected ByteBuffer getTexels() {
		ByteBuffer heights = image.getData();
		ByteBuffer ret = BufferUtils.createByteBuffer(width * height);
		Vector3f n = new Vector3f();
		for (int y = 0; y < height; y ++) {
			for (int x = 0; x < width; x ++) {
				ret.put((byte) (int) (Math.max(0.0f, Vector3f.dot(getNormal(heights, x, y, n), light)) * 255.0f));
			}
		}
		ret.flip();
		return ret;
	}
}
