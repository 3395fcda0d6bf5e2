/*
 * Gidrah that drifts at constant velocity towards a random point around the player's last known
 * position. Its distance from the player shrinks as levels pass the game mode's difficulty level.
 * On arrival it stops and plays a shoot animation, whose frame events trigger each shot and the
 * return to drifting. Phase, tick and target belong to each instance. Animation names read in load
 * are resolved in doCreate and cleared in doDestroy.
 */
package xap.gidrahs.full;

import com.shavenpuppy.jglib.Resource.Loader;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.sprites.Animation;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.XMLUtil;
import com.shavenpuppy.jglib.vector.Vector3i;

import org.w3c.dom.Element;

import xap.Game;
import xap.features.EntityFeature;
import xap.gidrahs.BasicGidrahFeature;

/**
 * Roving Eye Feature
 */
public class RovingEyeFeature extends BasicGidrahFeature {

	public static final long serialVersionUID = 1L;

	/**
	 * Non-static inner class
	 */
	private class RovingEyeInstance extends BasicGidrahInstance {

		/**
		 * Reused for every destination pick; selectNewTarget fills it and derives velocity and
		 * tick from it.
		 */
		private final Vector3i target = new Vector3i();
		private int phase;
		private int tick;
		
		/**
		 * Constructor
		 */
		RovingEyeInstance() {
			super();
		}

		@Override
		protected void initSprite() {
			sprite.setAnimation(wobbleAnimationResource);
			shadowSprite.setAnimation(wobbleShadowAnimationResource);
			shadowSprite.setScale(FPMath.TWO);
		}

		@Override
		protected void doGidrahTick() {
			super.doGidrahTick();

			switch (phase) {
			// tick counts down the frames returned by constantVelocity. When it reaches zero the
			// eye switches animations and falls through into shooting in the same tick.
			case PHASE_WOBBLING:
				tick --;
				if (tick > 0) {
					Vector3i.add(position, velocity, position);
					break;
				}
				sprite.setAnimation(shootAnimationResource);
				shadowSprite.setAnimation(shootShadowAnimationResource);
				phase = PHASE_SHOOTING;
				// Zeroed so the eye stays still for the whole shoot animation.
				velocity.set(0, 0, 0);
			case PHASE_SHOOTING:
				// The shoot animation signals through sprite events: 1 fires a shot and 2 ends
				// shooting. Each is reset to 0 so it is handled only once.
				switch (sprite.getEvent()) {
				case 0:
					break;
				case 1:
					fire();
					sprite.setEvent(0);
					break;
				case 2:
					phase = PHASE_WOBBLING;
					sprite.setEvent(0);
					// Picks the next destination from the eye's current position, which also
					// resets tick and velocity for the wobble phase.
					selectNewTarget();
					sprite.setAnimation(wobbleAnimationResource);
					shadowSprite.setAnimation(wobbleShadowAnimationResource);
					break;
				default:
					assert false;
				}
				break;
			default:
				assert false;
				break;
			}

			// Sprites follow position every tick in either phase, converting fixed point to whole
			// pixels.
			sprite.setLocation(
					FPMath.intValue(position.getX()),
					FPMath.intValue(position.getY()),
					0
			);
			shadowSprite.setLocation(
					FPMath.intValue(position.getX()),
					FPMath.intValue(position.getY()),
					0
			);
		}

		@Override
		protected void doResIn() {
			// The first pick only supplies a start point. Copying it into position and picking
			// again makes the eye begin drifting from there towards a second random point.
			selectNewTarget();
			position.set(target);
			selectNewTarget();
		}

		/**
		 * Select a new target
		 */
		private void selectNewTarget() {
			randomLocation(Game.getPlayer().getLastKnownPosition(), getDistanceFromPlayer(), target);
			// velocity and the number of ticks to arrive both come from constantVelocity moving
			// from position to target at speed.
			tick = constantVelocity(position, target, speed, velocity);
		}

		/**
		 * Determine the distance from the player
		 * @return float
		 */
		private float getDistanceFromPlayer() {
			// Before the difficulty level, the eye keeps the full max distance. After it, the
			// distance drops by difficultyFactor per level beyond, floored at the min. Example:
			// max 300, factor 20, min 150, difficulty level 5, current level 9 gives 300 - 4*20 =
			// 220.
			int level = Game.getCurrentLevel();
			if (level < Game.getGameMode().getDifficultyLevel()) {
				return maxDistanceFromPlayer;
			} else {
				return Math.max(minDistanceFromPlayer, maxDistanceFromPlayer - (level - Game.getGameMode().getDifficultyLevel()) * difficultyFactor);
			}
		}
		
	}

	/** Pooled scratch variable */
	private static final Vector3i scratchVector = new Vector3i();
	
	/** Min distance from player */
	private int minDistanceFromPlayer;

	/** Max distance from player */
	private int maxDistanceFromPlayer;

	/** Difficulty factor */
	private int difficultyFactor;

	/** Speed */
	private int speed;
	
	/** Wobble animation */
	private String wobbleAnimation;

	/** Wobble shadow animation */
	private String wobbleShadowAnimation;

	/** Shoot animation */
	private String shootAnimation;

	/** Shoot shadow animation */
	private String shootShadowAnimation;

	/** Transient animation: Wobble */
	private transient Animation wobbleAnimationResource;

	/** Transient animation: Wobble shadow */
	private transient Animation wobbleShadowAnimationResource;

	/** Transient animation: Shoot */
	private transient Animation shootAnimationResource;

	/** Transient animation: Shoot shadow */
	private transient Animation shootShadowAnimationResource;

	private static final int
	PHASE_WOBBLING = 0,
	PHASE_SHOOTING = 1
	;

	/**
	 * Constructor
	 * @param name
	 */
	public RovingEyeFeature(String name) {
		super(name);
	}

	@Override
	protected EntityFeature.EntityInstance doSpawn() {
		return new RovingEyeInstance();
	}

	@Override
	public void load(Element e, Loader l) throws Exception {
		super.load(e, l);

		minDistanceFromPlayer = XMLUtil.getInt(e, "mindistancefromplayer");
		maxDistanceFromPlayer = XMLUtil.getInt(e, "maxdistancefromplayer");
		difficultyFactor = XMLUtil.getInt(e, "difficultyfactor");
		// Read as a whole number, then converted to fixed point.
		speed = FPMath.fpValue(XMLUtil.getInt(e, "speed"));
		wobbleAnimation = XMLUtil.getString(e, "wobbleanimation");
		wobbleShadowAnimation = XMLUtil.getString(e, "wobbleshadowanimation");
		shootAnimation = XMLUtil.getString(e, "shootanimation");
		shootShadowAnimation = XMLUtil.getString(e, "shootshadowanimation");
	}

	@Override
	protected void doCreate() throws Exception {
		super.doCreate();
		// Names must have been read by load first; doDestroy drops these references.
		wobbleAnimationResource = (Animation) Resources.get(wobbleAnimation);
		wobbleShadowAnimationResource = (Animation) Resources.get(wobbleShadowAnimation);
		shootAnimationResource = (Animation) Resources.get(shootAnimation);
		shootShadowAnimationResource = (Animation) Resources.get(shootShadowAnimation);
	}

	@Override
	protected void doDestroy() {
		super.doDestroy();
		wobbleAnimationResource = null;
		wobbleShadowAnimationResource = null;
		shootAnimationResource = null;
		shootShadowAnimationResource = null;
	}

}
