/*
 * Sets up the second bump-mapping pass, which multiplies the diffuse texture onto the framebuffer
 * contents. Afterwards it turns texturing and blending off and resets the blend function.
 */
package xap.background;

import org.lwjgl.opengl.GL11;

/**
 * This is a simple geometry pass that multiplies the diffuse texture onto the framebuffer
 * 
 */
public final class DiffusePassState extends BasePassState {

	private final BumpMappedGeometry geometry;

	public DiffusePassState(BumpMappedGeometry geometry) {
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
		GL11.glEnable(GL11.GL_BLEND);
		// Source times destination, so a texel of 0.5 over a lit value of 0.6 leaves 0.3.
		GL11.glBlendFunc(GL11.GL_DST_COLOR, GL11.GL_ZERO);
		// With REPLACE, no vertex colour enters this product.
		GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_REPLACE);
	}

	/**
	 * @see com.shavenpuppy.jglib.renderer.State#postRender()
	 */
	public void postRender() {
		GL11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		GL11.glDisable(GL11.GL_BLEND);
		GL11.glBlendFunc(GL11.GL_ONE, GL11.GL_ZERO);
	}

	/**
	 * @see com.shavenpuppy.jglib.renderer.State#sortOrder()
	 */
	public int sortOrder() {
		return 3;
	}

}
