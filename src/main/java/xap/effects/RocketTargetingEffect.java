/*
 * Targeting animation for a captured blob, run as four phases driven by the instance tick. First
 * comes a 60-tick delay that draws nothing. Next is a 60-tick targeting phase, in which a
 * shrinking square travels from the player's position to the blob's spawn position under a
 * stippled crosshair. Then comes an acquired phase lasting 60 ticks that draws nothing, and a
 * finished phase that hides the effect. doTick moves phase forward and calls reset at each change,
 * and render picks the drawing for the current phase.
 */
package xap.effects;

import com.shavenpuppy.jglib.interpolators.LinearInterpolator;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.vector.Vector3i;

import org.lwjgl.opengl.GL11;

import xap.Blob;
import xap.Game;
import xap.SpecialEffect;
import xap.features.SpecialEffectFeature;

/**
 * RocketTargetingEffect
 */
public final class RocketTargetingEffect extends SpecialEffectFeature {

	public static final long serialVersionUID = 1L;

	private static final RocketTargetingEffect rocketTargetingEffect = new RocketTargetingEffect();

	private static final int DELAY_DURATION = 60;
	private static final int DURATION = 60;
	private static final float DURATIONF = 60f;
	private static final int ACQUIRED_DURATION = 60;

	private static final float SIZE = 512;

	/**
	 * Values held in phase; doTick only ever moves forward through them.
	 */
	private static final int DELAY = 0;
	private static final int TARGETING = 1;
	private static final int ACQUIRED = 2;
	private static final int FINISHED = 3;

	private class RocketTargetingEffectInstance extends SpecialEffectFeature.SpecialEffectInstance {

		/**
		 * Taken from the player's position when the instance is built; during targeting, doTick
		 * moves it toward the spawn position.
		 */
		private final Vector3i currentPosition = Game.getPlayer().getPosition(null);
		private int phase;
		private Blob blob;

		/**
		 * Constructor for RocketTargetingEffectInstance
		 */
		RocketTargetingEffectInstance() {
		}

		private void setBlob(Blob blob) {
			this.blob = blob;
		}

		public boolean isVisible() {
			if (blob.isCaptured()) {
				if (phase == FINISHED) {
					return false;
				}
				return true;
			}
			return false;
		}

		protected void doTick() {
			switch (phase) {
				case DELAY:
					// Stays in the delay phase through tick 60.
					if (getTick() <= DELAY_DURATION) {
						return;
					}
					phase = TARGETING;
					// After reset, control falls through so the targeting check runs in the same
					// tick.
					reset();
					// Fall through into targeting
				case TARGETING:
					if (getTick() <= DURATION) {
						// Fixed-point fraction of targeting elapsed, so currentPosition runs from
						// the player's position at tick 0 to the spawn position at tick 60. For
						// example, tick 30 gives fpValue(0.5), the midpoint.
						int ratio = FPMath.fpValue(getTick() / DURATIONF);
						Vector3i playerPos = Game.getPlayer().getPosition();
						currentPosition.set(
							LinearInterpolator.instance.interpolate(playerPos.getX(), position.getX(), ratio),
							LinearInterpolator.instance.interpolate(playerPos.getY(), position.getY(), ratio),
							0
						);
						return;
					}
					phase = ACQUIRED;
					reset();
					// Fall through into acquired
				case ACQUIRED:
					// Acquired ends once the tick passes 60, and isVisible then returns false.
					if (getTick() > ACQUIRED_DURATION) {
						phase = FINISHED;
					}
					return;
				case FINISHED:
					return;
				default:
					assert(false);
			}
		}

		/**
		 * @see xap.SpecialEffect#render()
		 */
		public void render() {
			switch (phase) {
				case DELAY:
					break;
				case TARGETING:
					renderTargeting();
					break;
				case ACQUIRED:
					renderAcquired();
					break;
				case FINISHED:
					break;
				default:
					assert(false);
			}
		}

		/**
		 * Render the acquired
		 */
		private void renderAcquired() {
		}

		/**
		 * Render the targeting
		 */
		private void renderTargeting() {
			GL11.glColor4ub((byte)255, (byte)50, (byte)50, (byte)128);
			GL11.glEnable(GL11.GL_BLEND);
			GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);

			// The square's half-size shrinks from 512 at tick 0 to 0 at tick 60. For example, tick
			// 15 gives 512 - 15 * 512 / 60 = 384.
			float size = SIZE - getTick() * SIZE / DURATIONF;
			float armLength = SIZE * 2;
			float x = FPMath.floatValue(currentPosition.getX());
			float y = FPMath.floatValue(currentPosition.getY());

			GL11.glLineWidth(3);
			GL11.glLineStipple(4, (short) 0xF0F0);
			GL11.glEnable(GL11.GL_LINE_STIPPLE);
			// A stippled crosshair centered on the spawn position, with arms reaching 1024 in each
			// direction.
			GL11.glBegin(GL11.GL_LINES);
			{
				float xx = FPMath.floatValue(position.getX());
				float yy = FPMath.floatValue(position.getY());

				GL11.glVertex2f(xx - armLength, yy);
				GL11.glVertex2f(xx + armLength, yy);
				GL11.glVertex2f(xx, yy - armLength);
				GL11.glVertex2f(xx, yy + armLength);
			}
			GL11.glEnd();
			GL11.glDisable(GL11.GL_LINE_STIPPLE);
			GL11.glBegin(GL11.GL_LINE_LOOP);
				GL11.glVertex2f(x - size, y - size);
				GL11.glVertex2f(x + size, y - size);
				GL11.glVertex2f(x + size, y + size);
				GL11.glVertex2f(x - size, y + size);
			GL11.glEnd();
			// A second, thinner square, 64 larger on each side, drawn around the same moving
			// point.
			size += 64;
			GL11.glLineWidth(1);
			GL11.glBegin(GL11.GL_LINE_LOOP);
				GL11.glVertex2f(x - size, y - size);
				GL11.glVertex2f(x + size, y - size);
				GL11.glVertex2f(x + size, y + size);
				GL11.glVertex2f(x - size, y + size);
			GL11.glEnd();
		}
	}

	/**
	 * Constructor for RocketTargetingEffect.
	 */
	private RocketTargetingEffect() {
	}

	protected SpecialEffectFeature.SpecialEffectInstance doSpawn() {
		return new RocketTargetingEffectInstance();
	}

	/**
	 * Spawn special effect at a blob's position
	 */
	public static final SpecialEffect spawn(Blob blob) {
		// setBlob must run right after spawn, because isVisible reads blob.
		RocketTargetingEffectInstance ret = (RocketTargetingEffectInstance)rocketTargetingEffect.spawn(blob.getPosition().getX(), blob.getPosition().getY(), 0, 0, 0, 0, false);
		ret.setBlob(blob);
		return ret;
	}
}
