/*
 * Stand-in for the maker's library (not to be had), written from this project's calls:
 * a cube map whose texel in any direction holds that direction at unit length, packed as RGB
 * (v * 0.5 + 0.5), for dot3 bump mapping.
 */
package com.shavenpuppy.jglib.opengl;

import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.util.vector.Vector3f;

public class GLNormalisationCubeMapTexture extends GLRenderableObject {

	public static final long serialVersionUID = 1L;

	/** Texels along each edge of a face */
	private final int size;

	public GLNormalisationCubeMapTexture(int size) {
		this.size = size;
		target = GL13.GL_TEXTURE_CUBE_MAP;
	}

	protected void upload() {
		GL11.glTexParameteri(target, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
		GL11.glTexParameteri(target, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
		GL11.glTexParameteri(target, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
		GL11.glTexParameteri(target, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
		GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
		ByteBuffer buf = BufferUtils.createByteBuffer(size * size * 3);
		Vector3f v = new Vector3f();
		// Faces in GL order: +X, -X, +Y, -Y, +Z, -Z
		for (int face = 0; face < 6; face ++) {
			buf.clear();
			for (int y = 0; y < size; y ++) {
				float t = (y + 0.5f) * 2.0f / size - 1.0f;
				for (int x = 0; x < size; x ++) {
					float s = (x + 0.5f) * 2.0f / size - 1.0f;
					switch (face) {
						case 0: v.set(1.0f, -t, -s); break;
						case 1: v.set(-1.0f, -t, s); break;
						case 2: v.set(s, 1.0f, t); break;
						case 3: v.set(s, -1.0f, -t); break;
						case 4: v.set(s, -t, 1.0f); break;
						default: v.set(-s, -t, -1.0f); break;
					}
					v.normalise();
					buf.put((byte) (int) ((v.x * 0.5f + 0.5f) * 255.0f));
					buf.put((byte) (int) ((v.y * 0.5f + 0.5f) * 255.0f));
					buf.put((byte) (int) ((v.z * 0.5f + 0.5f) * 255.0f));
				}
			}
			buf.flip();
			GL11.glTexImage2D(GL13.GL_TEXTURE_CUBE_MAP_POSITIVE_X + face, 0, GL11.GL_RGB, size, size, 0, GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, buf);
		}
	}
}
