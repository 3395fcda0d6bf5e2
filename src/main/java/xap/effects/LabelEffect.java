/*
 * Floating text label effect. The static spawn creates an instance through the shared feature,
 * then init lays out the string with the given font and recenters the position on the text bounds.
 * Each render samples the color sequence at the current tick and draws the text alpha-blended. A
 * non-looped sequence hides the label once the tick passes its duration.
 */
package xap.effects;

import com.shavenpuppy.jglib.opengl.GLFont;
import com.shavenpuppy.jglib.opengl.GLRenderable;
import com.shavenpuppy.jglib.opengl.GLString;
import com.shavenpuppy.jglib.resources.ColorSequenceResource;
import com.shavenpuppy.jglib.util.FPMath;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.Color;
import org.lwjgl.util.Rectangle;

import xap.FloatingLabel;
import xap.features.SpecialEffectFeature;

/**
 * LabelEffect
 */
public final class LabelEffect extends SpecialEffectFeature {

	public static final long serialVersionUID = 1L;

	private class LabelInstance extends SpecialEffectFeature.SpecialEffectInstance implements FloatingLabel, GLRenderable {

		private ColorSequenceResource colorSequence;
		private GLString string;
		private final Rectangle size = new Rectangle();

		/**
		 * Constructor for LabelInstance.
		 */
		public LabelInstance() {
		}

		/**
		 * Must be called right after spawn, because render, isVisible and toString all use
		 * colorSequence or string.
		 */
		public void init(GLFont font, ColorSequenceResource colorSequence, String text) {
			this.colorSequence = colorSequence;

			string = new GLString(text.length());
			string.setFont(font);
			string.setText(text);
			string.layout();

			string.getBounds(size);

			// Subtracts half the text width and height, converted to fixed point, so the spawn
			// point becomes the label's center. For example, a 40x10 label shifts by 20 and 5. z
			// is reset to 0.
			position.set(position.getX() - FPMath.fpValue(size.getWidth() >> 1), position.getY() - FPMath.fpValue(size.getHeight() >> 1), 0);
		}

		public boolean isVisible() {
			// A looped sequence keeps the label visible indefinitely.
			if (!colorSequence.isLooped() && getTick() > colorSequence.getDuration()) {
				return false;
			}
			return true;
		}

		/**
		 * @see xap.SpecialEffect#render()
		 */
		public void render() {
			colorSequence.getColor(getTick(), LabelEffect.tempColor);
			string.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()));

			GL11.glEnable(GL11.GL_TEXTURE_2D);
			GL11.glEnable(GL11.GL_BLEND);
			GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
			GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
			// Alpha is scaled to about 200/256 of the sequence alpha. For example, alpha 255 gives
			// 200 * 255 >> 8 = 199.
			GL11.glColor4ub(LabelEffect.tempColor.getRedByte(), LabelEffect.tempColor.getGreenByte(), LabelEffect.tempColor.getBlueByte(), (byte)(200 * LabelEffect.tempColor.getAlpha() >> 8));

			string.render();

			GL11.glDisable(GL11.GL_TEXTURE_2D);
		}

		/**
		 * @see xap.SpecialEffect#doTick()
		 */
		protected void doTick() {
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		public String toString() {
			return new StringBuffer("Label effect[").append(string).append("]").toString();
		}

	}

	/**
	 * Scratch color that every instance overwrites in render before using it.
	 */
	private static final Color tempColor = new Color();

	private static final LabelEffect labelFeature = new LabelEffect();

	/**
	 * Constructor for LabelEffect.
	 */
	private LabelEffect() {
	}

	/**
	 * @see xap.features.SpecialEffectFeature#doSpawn()
	 */
	protected final SpecialEffectFeature.SpecialEffectInstance doSpawn() {
		return new LabelInstance();
	}

	/**
	 * Spawn a message
	 */
	public static FloatingLabel spawn(int x, int y, int vx, int vy, GLFont font, ColorSequenceResource colorSeq, String text, boolean foreground) {
		FloatingLabel ret = (FloatingLabel)labelFeature.spawn(x, y, 0, vx, vy, 0, foreground);
		ret.init(font, colorSeq, text);
		return ret;
	}

}
