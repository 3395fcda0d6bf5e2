/*
 * Render state for a two-unit textured pass. Before drawing, it configures texture unit 1 and then
 * unit 0, and both read the same texture coordinates from the PlainGeometry buffer. Unit 0
 * multiplies the per-vertex color by its texture, and unit 1 multiplies that result by its own
 * texture. postRender disables both units and returns them to REPLACE mode. It leaves unit 0
 * active and sets the blend function back to ONE/ZERO.
 */
package xap.background;

import com.shavenpuppy.jglib.opengl.GL;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * PlainPassState handles a background rendering pass which has no particular information.
 */
public final class PlainPassState extends BasePassState {

	private final PlainGeometry geometry;

	public PlainPassState(PlainGeometry geometry) {
		this.geometry = geometry;
	}

	/**
	 * Unit 1 is configured first so that unit 0 is the active and client-active unit when this
	 * returns, which is the unit the color array setup below applies to.
	 */
	public void preRender() {
		// Set up the second texture unit
		GL.glClientActiveTexture(GL13.GL_TEXTURE1);
		GL.glActiveTexture(GL13.GL_TEXTURE1);
		GL11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		geometry.setupTexCoordPointer();
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		// COMBINE with MODULATE of PREVIOUS and TEXTURE multiplies the output of unit 0 by this
		// unit's texture color.
		GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL13.GL_COMBINE);
		GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_COMBINE_RGB, GL11.GL_MODULATE);
		GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_SOURCE0_RGB, GL13.GL_PREVIOUS);
		GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_OPERAND0_RGB, GL11.GL_SRC_COLOR);
		GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_SOURCE1_RGB, GL11.GL_TEXTURE);
		GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_OPERAND1_RGB, GL11.GL_SRC_COLOR);

		// Set up the primary texture
		GL.glClientActiveTexture(GL13.GL_TEXTURE0);
		GL.glActiveTexture(GL13.GL_TEXTURE0);
		GL11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		geometry.setupTexCoordPointer();
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glEnableClientState(GL11.GL_COLOR_ARRAY);
		geometry.setupColorPointer();
		GL11.glDisable(GL11.GL_BLEND);
		GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL13.GL_COMBINE);
		GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_COMBINE_RGB, GL11.GL_MODULATE);
		// Source 0 is the per-vertex primary color, which PlainShader.doProcess fills with a
		// lighting brightness through PlainGeometry.setColor.
		GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_SOURCE0_RGB, GL13.GL_PRIMARY_COLOR);
		GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_OPERAND0_RGB, GL11.GL_SRC_COLOR);
		GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_SOURCE1_RGB, GL11.GL_TEXTURE);
		GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_OPERAND1_RGB, GL11.GL_SRC_COLOR);
	}

	public void postRender() {
		GL.glClientActiveTexture(GL13.GL_TEXTURE1);
		GL.glActiveTexture(GL13.GL_TEXTURE1);
		GL11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_REPLACE);
		GL.glClientActiveTexture(GL13.GL_TEXTURE0);
		GL.glActiveTexture(GL13.GL_TEXTURE0);
		GL11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_REPLACE);
		GL11.glDisableClientState(GL11.GL_COLOR_ARRAY);
		GL11.glBlendFunc(GL11.GL_ONE, GL11.GL_ZERO);
	}

	/**
	 * Every instance returns the same value, so all plain passes sort together.
	 */
	public int sortOrder() {
		return 0;
	}

}
