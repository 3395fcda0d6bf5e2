/*
 * Sets up a flat textured pass over plain geometry. It uses the geometry's texture coordinates,
 * turns texturing on and blending off, so the texture overwrites the framebuffer. postRender
 * disables the coordinate array and texturing again.
 */
package xap.background;

import org.lwjgl.opengl.GL11;

/**
 * This is a simple geometry pass that does the flat texturing
 * 
 */
public final class CheapassAmbientPassState extends BasePassState {

	private final PlainGeometry geometry;

	public CheapassAmbientPassState(PlainGeometry geometry) {
		super();
		this.geometry = geometry;
	}

	/**
	 * @see com.shavenpuppy.jglib.renderer.State#preRender()
	 */
	public void preRender() {
		geometry.setupTexCoordPointer();
		GL11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glDisable(GL11.GL_BLEND);
		// REPLACE ignores any vertex colour, so this pass carries no lighting.
		GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_REPLACE);
	}

	/**
	 * @see com.shavenpuppy.jglib.renderer.State#postRender()
	 */
	public void postRender() {
		GL11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		GL11.glDisable(GL11.GL_TEXTURE_2D);
	}

	/**
	 * @see com.shavenpuppy.jglib.renderer.State#sortOrder()
	 */
	public int sortOrder() {
		return 0;
	}

}
