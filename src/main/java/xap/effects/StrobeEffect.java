/*
 * Full-screen flashing overlay. Each spawned instance draws a quad covering the whole game area in
 * the color sampled from its color sequence, blended additively. It removes itself once the tick
 * passes the sequence's duration.
 */
package xap.effects;

import com.shavenpuppy.jglib.resources.ColorSequenceResource;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.Color;

import xap.Game;
import xap.features.SpecialEffectFeature;

/**
 * StrobeEffect
 */
public class StrobeEffect extends SpecialEffectFeature {

	public static final long serialVersionUID = 1L;

	private static final StrobeEffect instance = new StrobeEffect();

	/**
	 * Scratch color that every instance overwrites in render before drawing.
	 */
	private static final Color color = new Color();

	private class StrobeInstance extends SpecialEffectFeature.SpecialEffectInstance {

		private ColorSequenceResource colorSeq;

		StrobeInstance() {
		}

		private void init(ColorSequenceResource colorSeq) {
			this.colorSeq = colorSeq;
		}

		protected void doTick() {
			if (getTick() > colorSeq.getDuration()) {
				// The check uses greater-than, so the frame at the exact duration still plays.
				remove();
			}
		}

		public boolean isVisible() {
			return true;
		}

		public void render() {
			// Tests bit 1 of the tick, so the quad draws on ticks 0 and 1, skips 2 and 3, draws on
			// 4 and 5, and so on, which produces the flashing.
			if ((getTick() & 2) == 0) {
				colorSeq.getColor(getTick(), StrobeEffect.color);
				GL11.glEnable(GL11.GL_BLEND);
				GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
				GL11.glColor4ub(StrobeEffect.color.getRedByte(), StrobeEffect.color.getGreenByte(), StrobeEffect.color.getBlueByte(), StrobeEffect.color.getAlphaByte());
				GL11.glBegin(GL11.GL_QUADS);
				GL11.glVertex2i(0, 0);
				GL11.glVertex2i(Game.WIDTH, 0);
				GL11.glVertex2i(Game.WIDTH, Game.HEIGHT);
				GL11.glVertex2i(0, Game.HEIGHT);
				GL11.glEnd();
				GL11.glDisable(GL11.GL_BLEND);
			}
		}
	}

	private StrobeEffect() {
	}

	protected SpecialEffectFeature.SpecialEffectInstance doSpawn() {
		return new StrobeInstance();
	}

	public static void spawn(ColorSequenceResource colorSequence) {
		// init must follow immediately, because doTick and render read colorSeq.
		StrobeInstance strobe = (StrobeInstance) StrobeEffect.instance.spawn(0, 0, 0, 0, 0, 0, true);
		strobe.init(colorSequence);
	}

}
