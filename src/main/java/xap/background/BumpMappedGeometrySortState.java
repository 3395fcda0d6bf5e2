package xap.background;

import org.lwjgl.opengl.GL11;

/**
 * Sort state that sets up the vertex array of the bump mapped geometry.
 * 
 */
public class BumpMappedGeometrySortState extends BasePassState {

	final BumpMappedGeometry geometry;

	/**
	 * Shared by both bump passes. Each pass points only its texture coordinate arrays at this
	 * geometry.
	 */
	public BumpMappedGeometrySortState(BumpMappedGeometry geometry) {
		super();
		this.geometry = geometry;
	}

	public void preRender() {
		GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		geometry.setupVertexPointer();
	}

	public void postRender() {
		GL11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
	}

	/**
	 * Identity hash of the geometry, so triangles on the same geometry get the same key. Distinct
	 * geometries can still collide.
	 */
	public int sortOrder() {
		return geometry.hashCode();
	}



}
