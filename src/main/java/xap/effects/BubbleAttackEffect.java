/*
 * Special effect drawn around a captured blob for 120 ticks. An outer circle shrinks from radius
 * 1024 to 32 and carries four outward tick marks that rotate one way. A fixed stippled inner
 * circle carries four inward tick marks that rotate the other way. The static spawn creates an
 * instance through a single shared feature at the blob's position and attaches the blob, whose
 * capture state decides visibility.
 */
package xap.effects;

import com.shavenpuppy.jglib.interpolators.LinearInterpolator;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.vector.Vector3i;

import org.lwjgl.opengl.GL11;

import xap.Blob;
import xap.SpecialEffect;
import xap.features.SpecialEffectFeature;

/**
 * BubbleAttackEffect
 */
public final class BubbleAttackEffect extends SpecialEffectFeature {

	public static final long serialVersionUID = 1L;

	/**
	 * The only feature object, since the constructor is private; the static spawn goes through it.
	 */
	private static final BubbleAttackEffect bubbleAttackEffect = new BubbleAttackEffect();

	private static final int DURATION = 120;
	private static final float DURATIONF = 120f;

	private static final float OUTER_START_SIZE = 1024;
	private static final float OUTER_END_SIZE = 32;

	private static final float INNER_SIZE = 128;
	private static final float INNER_ROTATION = 1;	// rotation in degs/frame
	private static final float OUTER_ROTATION = -1;	// rotation in degs/frame
	private static final float LINE_LENGTH = 32;
	/**
	 * Inner tick marks run inward from radius 128 down to 96.
	 */
	private static final float INNER_LINE_RADIUS = INNER_SIZE - LINE_LENGTH;

	private class BubbleAttackEffectInstance extends SpecialEffectFeature.SpecialEffectInstance {

		private float outerAngle, innerAngle;
		private Blob blob;

		BubbleAttackEffectInstance() {
		}

		private void setBlob(Blob blob) {
			this.blob = blob;
		}

		public boolean isVisible() {
			// Hidden once the blob stops being captured or after 120 ticks, whichever comes first.
			// blob must already be set by setBlob.
			if (blob.isCaptured() && getTick() < DURATION) {
				return true;
			}
			return false;
		}

		protected void doTick() {
			innerAngle += INNER_ROTATION;
			outerAngle += OUTER_ROTATION;
		}

		/**
		 * @see xap.SpecialEffect#render()
		 */
		public void render() {
			GL11.glColor4ub((byte)50, (byte)255, (byte)50, (byte)128);
			GL11.glEnable(GL11.GL_BLEND);
			GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
			float x = FPMath.floatValue(position.getX());
			float y = FPMath.floatValue(position.getY());

			GL11.glLineWidth(3);

			GL11.glPushMatrix();
			try {
				// The radius moves linearly from 1024 at tick 0 to 32 at tick 120. At tick 60 it
				// is 1024 + (32 - 1024) * 0.5 = 528.
				float radius = LinearInterpolator.instance.interpolate(OUTER_START_SIZE, OUTER_END_SIZE, getTick() / DURATIONF);
				float lineRadius = radius + LINE_LENGTH;

				GL11.glTranslatef(x, y, 0);
				GL11.glBegin(GL11.GL_LINE_LOOP);
				// 32 vertices spaced pi/16 apart approximate the circle.
				for (int i = 0; i < 32; i ++) {
					GL11.glVertex2f((float)Math.cos(i * Math.PI / 16) *  radius, (float)Math.sin(i * Math.PI / 16) * radius);
				}
				GL11.glEnd();
	
				GL11.glRotatef(outerAngle, 0, 0, 1);
				GL11.glBegin(GL11.GL_LINES);
				// i = 0, 8, 16 and 24 place four marks at 0, 90, 180 and 270 degrees before
				// rotation, each extending LINE_LENGTH outside the circle.
				for (int i = 0; i < 32; i += 8) {
					GL11.glVertex2f((float)Math.cos(i * Math.PI / 16) *  radius, (float)Math.sin(i * Math.PI / 16) * radius);
					GL11.glVertex2f((float)Math.cos(i * Math.PI / 16) *  lineRadius, (float)Math.sin(i * Math.PI / 16) * lineRadius);
				}
				GL11.glEnd();
			} finally {
				GL11.glPopMatrix();
			}

			GL11.glPushMatrix();
			try {
				GL11.glTranslatef(x, y, 0);
				GL11.glRotatef(innerAngle, 0, 0, 1);

				// The stipple applies only to the inner circle and is disabled before the tick
				// marks, so the marks draw solid.
				GL11.glLineStipple(4, (short) 0xF0F0);
				GL11.glEnable(GL11.GL_LINE_STIPPLE);
				GL11.glBegin(GL11.GL_LINE_LOOP);
				for (int i = 0; i < 32; i ++) {
					GL11.glVertex2f((float)Math.cos(i * Math.PI / 16) *  INNER_SIZE, (float)Math.sin(i * Math.PI / 16) * INNER_SIZE);
				}
				GL11.glEnd();
				GL11.glDisable(GL11.GL_LINE_STIPPLE);
	
				GL11.glBegin(GL11.GL_LINES);
				for (int i = 0; i < 32; i += 8) {
					GL11.glVertex2f((float)Math.cos(i * Math.PI / 16) *  INNER_SIZE, (float)Math.sin(i * Math.PI / 16) * INNER_SIZE);
					GL11.glVertex2f((float)Math.cos(i * Math.PI / 16) *  INNER_LINE_RADIUS, (float)Math.sin(i * Math.PI / 16) * INNER_LINE_RADIUS);
				}
				GL11.glEnd();
			} finally {
				GL11.glPopMatrix();
				// Restores the line width of 1 after the width of 3 set above.
				GL11.glLineWidth(1);
			}
		}
	}

	/**
	 * Constructor for BubbleAttackEffect.
	 */
	private BubbleAttackEffect() {
	}

	protected SpecialEffectFeature.SpecialEffectInstance doSpawn() {
		return new BubbleAttackEffectInstance();
	}

	/**
	 * Spawn special effect at a blob's position
	 */
	public static final SpecialEffect spawn(Blob blob) {
		Vector3i pos = blob.getPosition();
		// The cast holds because doSpawn here only creates BubbleAttackEffectInstance. setBlob
		// must follow immediately, because isVisible reads blob.
		BubbleAttackEffectInstance ret = (BubbleAttackEffectInstance)bubbleAttackEffect.spawn(pos.getX(), pos.getY(), 0, 0, 0, 0, false);
		ret.setBlob(blob);
		return ret;
	}
}
