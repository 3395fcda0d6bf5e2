/*
 * Vertex-lights plain geometry: each processed vertex gets a grey colour that fades with distance
 * from the light. Each triangle is emitted twice, once for the ambient pass and once for the
 * colour-multiplying diffuse pass.
 */
package xap.background;

import com.shavenpuppy.jglib.renderer.ShadedTriangle;
import com.shavenpuppy.jglib.renderer.State;
import com.shavenpuppy.jglib.renderer.Triangle;

import org.lwjgl.util.Color;
import org.lwjgl.util.vector.Vector3f;

/**
 * This is the cheap lighting shader.
 * Basically, we vertex shade.
 * 2-pass rendering.
 * 
 */
public final class CheapassShader extends LitShader {

	private final PlainGeometry geometry;
	private final State[] ambientState;
	private final State[] diffuseState;

	private static final Vector3f vertex = new Vector3f();
	private static final Color color = new Color();

	public CheapassShader(PlainGeometrySortState geometrySortState, CheapassAmbientPassState ambientPassState, CheapassDiffusePassState diffusePassState,
			TextureSortState ambientTextureSortState, TextureSortState diffuseTextureSortState, int maxVertexIndex) {
		super(maxVertexIndex);
		this.geometry = geometrySortState.geometry;
		ambientState = new State[] {
				geometrySortState,
				ambientPassState,
				ambientTextureSortState,
				EmptyState.instance
		};
		diffuseState = new State[] {
				geometrySortState,
				diffusePassState,
				diffuseTextureSortState,
				EmptyState.instance
		};
	}

	/**
	 * @see com.shavenpuppy.jglib.renderer.Shader#shade(com.shavenpuppy.jglib.renderer.Triangle, com.shavenpuppy.jglib.renderer.ShadedTriangle[], int)
	 */
	public int shade(Triangle triangle, ShadedTriangle[] output, int pos) {
		output[pos++].update(triangle, this, ambientState);
		output[pos++].update(triangle, this, diffuseState);

		return 2;
	}

	protected void doProcess(int v) {
		geometry.getVertex(v, vertex);
		vertex.x = light.x - vertex.x;
		vertex.y = light.y - vertex.y;
		vertex.z = light.z - vertex.z;
		// Brightness falls by 0.66 per unit of distance and stops at 31: distance 0 gives 255,
		// distance 100 gives 189, and any distance past about 339 gives 31.
		float brightness = 255.0f - Math.min(255.0f - 31.0f, vertex.length() * 0.66f);
		// The byte cast keeps the low 8 bits, so 189 is stored as the signed byte -67, which has
		// the same bit pattern.
		color.set((byte) brightness, (byte) brightness, (byte) brightness);
		geometry.setColor(v, color);
	}

}
