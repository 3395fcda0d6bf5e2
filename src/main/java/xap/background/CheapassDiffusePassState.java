/*
 * Sets up a pass that multiplies vertex-lit texturing onto what the framebuffer already holds,
 * using the geometry's texture coordinates and per-vertex colours. It restores the blend function
 * and texture mode afterwards.
 */
package xap.background;

import org.lwjgl.opengl.GL11;

/**
 * This is a simple geometry pass that multiplies vertex-coloured texturing onto the framebuffer
 * 
 */
public final class CheapassDiffusePassState extends BasePassState {

	private final PlainGeometry geometry;

	public CheapassDiffusePassState(PlainGeometry geometry) {
		super();
		this.geometry = geometry;
	}

	/**
	 * @see com.shavenpuppy.jglib.renderer.State#preRender()
	 */
	public void preRender() {
		geometry.setupTexCoordPointer();
		GL11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		geometry.setupColorPointer();
		GL11.glEnableClientState(GL11.GL_COLOR_ARRAY);
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glEnable(GL11.GL_BLEND);
		// DST_COLOR with ZERO gives source times framebuffer, so a source of 0.5 over a
		// framebuffer value of 0.8 leaves 0.4.
		GL11.glBlendFunc(GL11.GL_DST_COLOR, GL11.GL_ZERO);
		// MODULATE multiplies each texel by the vertex colour that CheapassShader computes.
		GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
	}

	/**
	 * @see com.shavenpuppy.jglib.renderer.State#postRender()
	 */
	public void postRender() {
		GL11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		GL11.glDisableClientState(GL11.GL_COLOR_ARRAY);
		GL11.glBlendFunc(GL11.GL_ONE, GL11.GL_ZERO);
		GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_REPLACE);
	}

	/**
	 * @see com.shavenpuppy.jglib.renderer.State#sortOrder()
	 */
	public int sortOrder() {
		return 1;
	}

}
