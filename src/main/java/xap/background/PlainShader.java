/*
 * Lights PlainGeometry per vertex and emits triangles for drawing. doProcess writes a grey
 * brightness into each vertex's color that falls off with distance from the light. shade outputs
 * one shaded triangle that carries the geometry, pass and two texture states in that order.
 */
package xap.background;

import com.shavenpuppy.jglib.renderer.ShadedTriangle;
import com.shavenpuppy.jglib.renderer.State;
import com.shavenpuppy.jglib.renderer.Triangle;

import org.lwjgl.util.Color;
import org.lwjgl.util.vector.Vector3f;

/**
 * PlainShader
 */
public final class PlainShader extends LitShader {

	private final PlainGeometry geometry;
	private final State[] diffuseState;

	/**
	 * Scratch objects shared across all calls and instances, which avoids allocating an object for
	 * every vertex processed.
	 */
	private static final Vector3f vertex = new Vector3f();
	private static final Color color = new Color();

	public PlainShader(PlainGeometrySortState geometrySortState,
			PlainPassState plainPassState,
			TextureSortState diffuseTextureSortState,
			TextureSortState bumpTextureSortState,
			int maxVertexIndex) {
		super(maxVertexIndex);
		this.geometry = geometrySortState.geometry;
		diffuseState = new State[] { geometrySortState,
				plainPassState,
				diffuseTextureSortState,
				bumpTextureSortState
		};
	}

	public int shade(Triangle triangle, ShadedTriangle[] output, int pos) {
		output[pos++].update(triangle, this, diffuseState);
		return 1;
	}

	protected void doProcess(int v) {
		geometry.getVertex(v, vertex);
		vertex.x = light.x - vertex.x;
		vertex.y = light.y - vertex.y;
		vertex.z = light.z - vertex.z;
		// Brightness drops by 0.66 per unit of distance, and the drop is capped at 224 so
		// brightness never falls below 31. For example, a distance of 100 gives 255 - 66 = 189.
		float brightness = 255 - Math.min(224, vertex.length() * 0.66f);
		color.set((byte)(int)brightness, (byte)(int)brightness, (byte)(int)brightness);	// RGB. But no alpha.
		geometry.setColor(v, color);
	}
}
