/*
 * Render state that enables the vertex array and points it at the shared PlainGeometry buffer
 * before drawing, then disables the array afterwards; states sort by geometry identity.
 */
package xap.background;

import org.lwjgl.opengl.GL11;

/**
 * PlainGeometrySortState
 */
public class PlainGeometrySortState extends BasePassState {

	final PlainGeometry geometry;

	public PlainGeometrySortState(PlainGeometry geometry) {
		this.geometry = geometry;
	}

	public void preRender() {
		GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		geometry.setupVertexPointer();
	}

	public void postRender() {
		GL11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
	}

	public int sortOrder() {
		return geometry.hashCode();
	}
}
