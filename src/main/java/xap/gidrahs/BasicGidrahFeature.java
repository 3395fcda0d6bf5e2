package xap.gidrahs;

import com.shavenpuppy.jglib.sprites.Sprite;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.vector.Vector3i;

import xap.Game;
import xap.features.GidrahFeature;

/**
 * BasicGidrahFeature
 */
public abstract class BasicGidrahFeature extends GidrahFeature {

	public static final long serialVersionUID = 1L;
	/**
	 * Shared by every instance. constantVelocity overwrites it on each call and copies the result
	 * into dest before returning, so nothing should keep a reference to it.
	 */
	private static final Vector3i scratchVector = new Vector3i();

	/**
	 * Constructor
	 */
	public BasicGidrahFeature(String name) {
		super(name);
	}

	/**
	 * A basic, boring Gidrah, to be extended by other kinds of Gidrah
	 */
	public abstract class BasicGidrahInstance extends GidrahFeature.GidrahInstance {
		protected Sprite sprite;
		protected Sprite shadowSprite;
		private int damageIndicationTick;

		/**
		 * Constructor
		 */
		protected BasicGidrahInstance() {
			super();
		}

		/**
		 * @see xap.features.GidrahFeature.GidrahInstance#onGidrahBirth()
		 */
		protected final void onGidrahBirth() {
			// Both sprites must exist before initSprite() and doGidrahBirth(), which set
			// animations on them.
			sprite = Game.allocateSprite(this);
			shadowSprite = Game.allocateSprite(this);
			shadowSprite.setLayer(-2);
			initSprite();
			doGidrahBirth();
			// Placed after doGidrahBirth() so the sprites start wherever birth moved the position.
			sprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
			shadowSprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
		}


		/**
		 * Remove the sprites
		 */
		protected final void removeSprites() {
			// Nulling each sprite lets this be called again with no effect.
			if (sprite != null) {
				sprite.deallocate();
				sprite = null;
			}
			if (shadowSprite != null) {
				shadowSprite.deallocate();
				shadowSprite = null;
			}
		}

		/**
		 * Do stuff we need to do immediately after birth
		 */
		protected void doGidrahBirth() {
		}

		/**
		 * Do stuff we need to do on every tick
		 */
		protected void doGidrahTick() {
			if (damageIndicationTick > 0) {
				// Counts down in ticks-per-frame steps, so the flash set by indicateDamage lasts 4
				// ticks at any frame rate.
				damageIndicationTick -= Game.getOptions().getTicksPerFrame();
				if (damageIndicationTick <= 0) {
					sprite.setFlash(false);
				}
			}
		}

		/**
		 * Initialise the sprite
		 */
		protected abstract void initSprite();

		/**
		 * Set constant velocity
		 * @param from the thing we're moving from
		 * @param to what we're moving to
		 * @param speed the speed
		 * @param dest where to pick up the velocity
		 * @return the time it takes to get there
		 */
		public final int constantVelocity(Vector3i from, Vector3i to, int speed, Vector3i dest) {
			Vector3i.sub(to, from, scratchVector);
			// Travel time is the length divided by the scaled speed, rounded down and at least 1,
			// so callers never get zero.
			final int ret = Math.max(1, FPMath.intValue(FPMath.div(scratchVector.length(), speed << Game.getOptions().getSpeedShift())));
			scratchVector.normalize();
			dest.set(scratchVector);
			// Uses the same scaled speed as the time above, so velocity multiplied by the time
			// covers the distance.
			dest.scale(speed << Game.getOptions().getSpeedShift());
			return ret;
		}

		/**
		 * Call this to indicate you've been hit
		 */
		protected void indicateDamage() {
			sprite.setFlash(true);
			damageIndicationTick = 4;
		}
	}
}
