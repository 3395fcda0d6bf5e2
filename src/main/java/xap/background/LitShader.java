package xap.background;

import com.shavenpuppy.jglib.renderer.Shader;
import com.shavenpuppy.jglib.renderer.Triangle;

import java.util.Arrays;

/**
 * A shader that performs "lighting" of the vertices
 * of the triangles that it gets.
 * 
 */
public abstract class LitShader implements Shader {

	protected Light light;            ///< Our light

	/**
	 * Sized by the constructor argument, so valid vertex indices run from 0 to maxVertexIndex - 1.
	 */
	private final boolean[] processed;  ///< True if vertex has been processed in the current tick
	private int minVertexIndex;
	private int maxVertexIndex;

	/**
	 * Until reset runs, both reported bounds are 0.
	 */
	public LitShader(int maxVertexIndex) {
		processed = new boolean[maxVertexIndex];
	}

	/**
	 * @see com.shavenpuppy.jglib.renderer.Shader#getMinVertexIndex()
	 */
	public final int getMinVertexIndex() {
		return minVertexIndex;
	}

	/**
	 * @see com.shavenpuppy.jglib.renderer.Shader#getMaxVertexIndex()
	 */
	public final int getMaxVertexIndex() {
		return maxVertexIndex;
	}
	/**
	 * Set a light to use
	 * @param light
	 */
	public final void setLight(Light light) {
		this.light = light;
	}

	/**
	 * Reset for next tick
	 */
	public final void reset() {
		// With no triangles processed after this, min is above max, which marks an empty range.
		Arrays.fill(processed, false);
		minVertexIndex = Integer.MAX_VALUE;
		maxVertexIndex = Integer.MIN_VALUE;
	}

	/**
	 * Perform all lighting on a triangle's vertices
	 */
	public final void process(Triangle triangle) {
		process(triangle.a);
		process(triangle.b);
		process(triangle.c);
	}

	/**
	 * Do the lighting on a vertex
	 * @param v is the vertex to light
	 */
	private void process(int v) {
		// Each vertex is lit once per tick even when several triangles share it. Without a reset
		// each tick, a moved light never relights processed vertices.
		if (!processed[v]) {
			processed[v] = true;
			// Tracks the range of vertices touched. For example, vertices 4, 7 and 5 give 4 to 7.
			minVertexIndex = Math.min(v, minVertexIndex);
			maxVertexIndex = Math.max(v, maxVertexIndex);
			doProcess(v);
		}
	}

	protected abstract void doProcess(int v);



}
