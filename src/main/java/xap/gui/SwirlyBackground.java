/*
 * Animates a component's background as a quad whose four corner colours each drift around the
 * background colour, with a cosine per channel at a random frequency. doTick recomputes the
 * corners from the interface clock only while the target has focus or is a Dialog; otherwise it
 * resets them to the plain background colour. render then draws the corners with smooth shading
 * and alpha blending, optionally modulated by a texture. doTick must run before render to fill the
 * colour arrays.
 */
package xap.gui;

import com.shavenpuppy.jglib.opengl.GLRenderable;
import com.shavenpuppy.jglib.opengl.GLTexture;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.Color;

public class SwirlyBackground implements GLRenderable {

	/**
	 * Corner colours in the order render draws them; all are zero until the first doTick.
	 */
	private byte red[] = new byte[4];
	private byte green[] = new byte[4];
	private byte blue[] = new byte[4];
	private byte alpha[] = new byte[4];
	/**
	 * Frequencies indexed by corner, then by channel (red, green, blue, alpha). Each is drawn once
	 * in [1, 4), so every corner and channel drifts at its own rate.
	 */
	private float phi[][] = new float[][] {
		new float[4], 
		new float[4],
		new float[4],
		new float[4],
	};
	
	private final float colorVariation, alphaVariation;
	private final Component target;
	private final GLTexture texture;
	
	/**
	 * Create a swirly background for a component
	 * @param target
	 * @param colorVariation
	 * @param alphaVariation
	 * @param texture
	 */
	public SwirlyBackground(Component target, float colorVariation, float alphaVariation, GLTexture texture) {
		this.target = target;
		this.colorVariation = colorVariation;
		this.alphaVariation = alphaVariation;
		this.texture = texture;
		
		// Generate some random numbers
		for (int i = 0; i < 4; i ++) {
			for (int j = 0; j < 4; j ++) {
				phi[i][j] = (float) (Math.random() * 3 + 1);
			}
		}
	}
	
	/**
	 * Update the corner colours
	 * @return true if the colours are animating
	 */
	public boolean doTick() {
		Color c = target.getBackgroundColor();
		// Unfocused non-Dialog targets take the flat background colour and return false, meaning
		// nothing animates. With no background colour, the arrays keep their last values.
		if (!target.hasFocus() && !(target instanceof Dialog)) {
			if (c != null) {
				for (int i = 0; i < 4; i ++) { 
					red[i] = (byte) c.getRed();
					green[i] = (byte) c.getGreen();
					blue[i] = (byte) c.getBlue();				
					alpha[i] = (byte) c.getAlpha();
				}
			}
			return false;
		}
		
		if (c != null) {
			float t = Interface.getTime();
			
			for (int i = 0; i < 4; i ++) {
				// Each channel is base + variation * cos(t * phi), clamped to 0..255 before the
				// byte cast. Example: base 100, variation 20, cosine -0.5 gives 90.
				red[i] = (byte) (int) Math.max(Math.min(255f, colorVariation * (float) Math.cos(t * phi[i][0]) + c.getRed()), 0f);
				green[i] = (byte) (int) Math.max(Math.min(255f, colorVariation * (float) Math.cos(t * phi[i][1]) + c.getGreen()), 0f);
				blue[i] = (byte) (int) Math.max(Math.min(255f, colorVariation * (float) Math.cos(t * phi[i][2]) + c.getBlue()), 0f);
				alpha[i] = (byte) (int) Math.max(Math.min(255f, alphaVariation * (float) Math.cos(t * phi[i][3]) + c.getAlpha()), 0f);
			}
			return true;
		} 
		// While focused, true is returned even when there is no background colour.
		return true;
	}

	/**
	 * Renders as a gradient
	 */
	public void render() {
	
		Color backgroundColor = target.getBackgroundColor();
		// Nothing is drawn without a background colour, even if doTick has filled the arrays.
		if (backgroundColor != null) {

			GL11.glEnable (GL11.GL_BLEND);
			// Smooth shading blends the four corner colours across the quad, and alpha blending
			// lets the alpha variation show.
			GL11.glShadeModel( GL11.GL_SMOOTH );
			GL11.glBlendFunc (GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);

			if (texture == null) {
				GL11.glDisable(GL11.GL_TEXTURE_2D);
			} else {
				GL11.glEnable(GL11.GL_TEXTURE_2D);
				GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);				
				texture.render();
			}
			
			GL11.glBegin(GL11.GL_QUADS);
			
			// Corner (0, 0)
			target.setGLColor(red[0], green[0], blue[0], alpha[0]);
			if (texture != null) GL11.glTexCoord2f(0, 0);
			GL11.glVertex2f(0, 0);
			
			// Corner (width, 0)
			target.setGLColor(red[1], green[1], blue[1], alpha[1]);
			// Texture coordinates scale with the ratio of target size to texture size. A 256-wide
			// target over a 128-wide texture gives u = 2, so the image is not stretched to fit the
			// target.
			if (texture != null) GL11.glTexCoord2f((float) target.getWidth() / texture.getWidth(), 0);
			GL11.glVertex2f(target.getWidth(), 0);

			// Corner (width, height)
			target.setGLColor(red[2], green[2], blue[2], alpha[2]);
			if (texture != null) GL11.glTexCoord2f((float) target.getWidth() / texture.getWidth(), (float) target.getHeight() / texture.getHeight());
			GL11.glVertex2f(target.getWidth(), target.getHeight());

			// Corner (0, height)
			target.setGLColor(red[3], green[3], blue[3], alpha[3]);
			if (texture != null) GL11.glTexCoord2f(0, (float) target.getHeight() / texture.getHeight());		
			GL11.glVertex2f(0, target.getHeight());
			
			GL11.glEnd();

			if (texture != null) GL11.glDisable(GL11.GL_TEXTURE_2D);
		}
		
	}

}
