/*
 * Stand-in for the maker's library (not to be had), written from this project's calls:
 * the view frustum's six clipping planes, taken from the current GL projection and modelview
 * matrices. Until extract() has run every box counts as visible.
 */
package com.shavenpuppy.jglib.opengl;

import java.nio.FloatBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

public class GLFrustum {

	private final FloatBuffer buf = BufferUtils.createFloatBuffer(16);
	private final float[] proj = new float[16], model = new float[16];

	/** Planes as a, b, c, d: a point p is inside when a*x + b*y + c*z + d >= 0 for all six */
	private final float[][] planes = new float[6][4];

	public GLFrustum() {
	}

	/**
	 * Take the planes from the current GL matrices
	 */
	public void extract() {
		buf.clear();
		GL11.glGetFloat(GL11.GL_PROJECTION_MATRIX, buf);
		buf.get(proj);
		buf.clear();
		GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, buf);
		buf.get(model);
		// clip = proj * model (column-major); row r of clip is clip[r], clip[4+r], clip[8+r], clip[12+r]
		float[] clip = new float[16];
		for (int c = 0; c < 4; c ++) {
			for (int r = 0; r < 4; r ++) {
				clip[c * 4 + r] = proj[r] * model[c * 4] + proj[4 + r] * model[c * 4 + 1] + proj[8 + r] * model[c * 4 + 2] + proj[12 + r] * model[c * 4 + 3];
			}
		}
		// Left, right, bottom, top, near, far: row 3 plus or minus rows 0, 1, 2
		for (int p = 0; p < 6; p ++) {
			int row = p >> 1;
			float sign = (p & 1) == 0 ? 1.0f : -1.0f;
			for (int i = 0; i < 4; i ++) {
				planes[p][i] = clip[i * 4 + 3] + sign * clip[i * 4 + row];
			}
		}
	}

	/**
	 * @return false if the box lies wholly outside one of the planes
	 */
	public boolean isBoxVisible(float x0, float y0, float z0, float x1, float y1, float z1) {
		for (float[] p : planes) {
			// The corner furthest along the plane's normal
			float x = p[0] >= 0 ? x1 : x0, y = p[1] >= 0 ? y1 : y0, z = p[2] >= 0 ? z1 : z0;
			if (p[0] * x + p[1] * y + p[2] * z + p[3] < 0) {
				return false;
			}
		}
		return true;
	}
}
