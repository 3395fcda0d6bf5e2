/*
 * Lights bump-mapped geometry in two passes. For each vertex it stores the unnormalised vector
 * from the vertex to the light in the geometry's light-vector array. For each triangle it emits a
 * bump pass and a diffuse pass that share the same geometry state.
 */
package xap.background;

import com.shavenpuppy.jglib.renderer.ShadedTriangle;
import com.shavenpuppy.jglib.renderer.State;
import com.shavenpuppy.jglib.renderer.Triangle;

import org.lwjgl.util.vector.Vector3f;

/**
 * This is the standard bumpmapping shader.
 * Basically, we compute the light vector of each vertex and put it into the texture coordinate arrays.
 * 2-pass rendering.
 * 
 */
public final class BumpMappedShader extends LitShader {

	private final BumpMappedGeometry geometry;
	private final State[] bumpState;
	private final State[] diffuseState;

	private static final Vector3f vertex = new Vector3f();

	public BumpMappedShader(BumpMappedGeometrySortState geometrySortState, BumpMapPassState bumpMapPassState, DiffusePassState diffusePassState,
			TextureSortState bumpTextureSortState, TextureSortState diffuseTextureSortState, int maxVertexIndex) {
		super(maxVertexIndex);
		this.geometry = geometrySortState.geometry;
		bumpState = new State[] {
				geometrySortState,
				EmptyState.instance,
				bumpMapPassState,
				bumpTextureSortState
		};
		diffuseState = new State[] {
				geometrySortState,
				EmptyState.instance,
				diffusePassState,
				diffuseTextureSortState
		};
	}

	/**
	 * @see com.shavenpuppy.jglib.renderer.Shader#shade(com.shavenpuppy.jglib.renderer.Triangle, com.shavenpuppy.jglib.renderer.ShadedTriangle[], int)
	 */
	public int shade(Triangle triangle, ShadedTriangle[] output, int pos) {
		// The output array needs two ready entries from pos onwards; the return value tells the
		// caller how many were used.
		output[pos++].update(triangle, this, bumpState);
		output[pos++].update(triangle, this, diffuseState);

		return 2;
	}

	protected void doProcess(int v) {
		geometry.getVertex(v, vertex);
		// Light minus vertex: light (100,50,10) and vertex (40,20,0) give (60,30,10). The length
		// is left as is, for the cube map to normalise.
		vertex.x = light.x - vertex.x;
		vertex.y = light.y - vertex.y;
		vertex.z = light.z - vertex.z;
		geometry.setLightVector(v, vertex);
	}

}
