/*
 * Configures a two-unit fixed-function pass that writes a dot-product lighting term into the
 * framebuffer, and undoes that setup afterwards. Unit 0 passes the bump texture through unchanged.
 * Unit 1 looks up each per-vertex light vector in the normalisation cube map and takes its DOT3
 * with unit 0's result. The light vectors come from the geometry's light-vector array, which a
 * LitShader must fill first.
 */
package xap.background;

import com.shavenpuppy.jglib.opengl.GL;
import com.shavenpuppy.jglib.opengl.GLNormalisationCubeMapTexture;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

public final class BumpMapPassState extends BasePassState {

	private final GLNormalisationCubeMapTexture normalisationCubeMap;
	private final BumpMappedGeometry geometry;
	static int count = 0;

	public BumpMapPassState(BumpMappedGeometry geometry, GLNormalisationCubeMapTexture normalisationCubeMap) {
		super();
		this.normalisationCubeMap = normalisationCubeMap;
		this.geometry = geometry;
	}

	/**
	 * @see com.shavenpuppy.jglib.renderer.State#preRender()
	 */
	public void preRender() {
		// Texture unit 1: dot3 of the normalisation cube map with the previous unit
		GL.glActiveTexture(GL13.GL_TEXTURE1);
		GL11.glEnable(GL13.GL_TEXTURE_CUBE_MAP);
		normalisationCubeMap.render();
		GL.glClientActiveTexture(GL13.GL_TEXTURE1);
		// The light-vector array, not ordinary texture coordinates, feeds unit 1 as a
		// three-component lookup into the cube map.
		geometry.setupLightVectorPointer();
		GL11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL13.GL_COMBINE);
		GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_SOURCE0_RGB, GL11.GL_TEXTURE);
		GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_COMBINE_RGB, GL13.GL_DOT3_RGB);
		GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_SOURCE1_RGB, GL13.GL_PREVIOUS);

		// Texture unit 0: the bump texture itself
		GL.glActiveTexture(GL13.GL_TEXTURE0);
		// Unit 0 is set up last so it stays the active and client-active unit, and any texture
		// bound after preRender lands on unit 0.
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL.glClientActiveTexture(GL13.GL_TEXTURE0);
		geometry.setupTexCoordPointer();
		GL11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL13.GL_COMBINE);
		GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_SOURCE0_RGB, GL11.GL_TEXTURE);
		GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_COMBINE_RGB, GL11.GL_REPLACE);

		// With blending off, the DOT3 result replaces the framebuffer colour, ready for a later
		// pass to multiply into.
		GL11.glDisable(GL11.GL_BLEND);
	}

	/**
	 * @see com.shavenpuppy.jglib.renderer.State#postRender()
	 */
	public void postRender() {
		GL.glActiveTexture(GL13.GL_TEXTURE1);
		GL11.glDisable(GL13.GL_TEXTURE_CUBE_MAP);
		GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
		GL.glClientActiveTexture(GL13.GL_TEXTURE1);
		GL11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);

		GL.glActiveTexture(GL13.GL_TEXTURE0);
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
		GL.glClientActiveTexture(GL13.GL_TEXTURE0);
		GL11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);

		GL11.glEnable(GL11.GL_BLEND);
	}

	/**
	 * @see com.shavenpuppy.jglib.renderer.State#sortOrder()
	 */
	public int sortOrder() {
		return 1;
	}

}
