/*
 * Stand-in for the maker's library (not to be had), written from this project's calls:
 * draws triangles by state. Each triangle is lit by its shader, shaded into one or more passes,
 * the passes are sorted by their states' sort orders (slot by slot), and each run of passes
 * with the same states is drawn as indexed triangles between those states' preRender and
 * postRender.
 */
package com.shavenpuppy.jglib.renderer;

import com.shavenpuppy.jglib.util.ObjectList;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

public class Renderer {

	/** Room for two passes of each triangle */
	private final ShadedTriangle[] shaded;
	private final IntBuffer indices;
	private final int primitive;

	/** Triangle lists and their parallel shader lists added since the last render */
	private final ArrayList<ObjectList> added = new ArrayList<ObjectList>();

	private static final Comparator<ShadedTriangle> ORDER = new Comparator<ShadedTriangle>() {
		public int compare(ShadedTriangle s0, ShadedTriangle s1) {
			for (int i = 0; i < s0.states.length && i < s1.states.length; i ++) {
				int c = Integer.compare(s0.states[i].sortOrder(), s1.states[i].sortOrder());
				if (c != 0) {
					return c;
				}
			}
			return s0.states.length - s1.states.length;
		}
	};

	public Renderer(int maxTriangles, int primitive) {
		this.primitive = primitive;
		shaded = new ShadedTriangle[maxTriangles * 2];
		for (int i = 0; i < shaded.length; i ++) {
			shaded[i] = new ShadedTriangle();
		}
		indices = BufferUtils.createIntBuffer(maxTriangles * 2 * 3);
	}

	/**
	 * Add triangles to draw at the next render(), each with the shader at the same index
	 */
	public void add(ObjectList triangles, ObjectList shaders) {
		added.add(triangles);
		added.add(shaders);
	}

	public void render() {
		int n = 0;
		for (int j = 0; j < added.size(); j += 2) {
			ObjectList triangles = added.get(j), shaders = added.get(j + 1);
			for (int i = 0; i < triangles.size() && n < shaded.length - 1; i ++) {
				Triangle t = (Triangle) triangles.get(i);
				Shader s = (Shader) shaders.get(i);
				s.process(t);
				n += s.shade(t, shaded, n);
			}
		}
		added.clear();
		Arrays.sort(shaded, 0, n, ORDER);

		State[] current = null;
		for (int i = 0; i < n; ) {
			State[] states = shaded[i].states;
			if (current != null && !Arrays.equals(current, states)) {
				for (int k = current.length; -- k >= 0; ) {
					current[k].postRender();
				}
				current = null;
			}
			if (current == null) {
				current = states;
				for (State state : states) {
					state.preRender();
				}
			}
			indices.clear();
			for (; i < n && Arrays.equals(current, shaded[i].states); i ++) {
				Triangle t = shaded[i].triangle;
				indices.put(t.a).put(t.b).put(t.c);
			}
			indices.flip();
			GL11.glDrawElements(primitive, indices);
		}
		if (current != null) {
			for (int k = current.length; -- k >= 0; ) {
				current[k].postRender();
			}
		}
	}
}
