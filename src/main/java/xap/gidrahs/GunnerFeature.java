/*
 * A gidrah that homes on the player's last known position through a HomingMovement, fires on a
 * timer that shortens with level, and carries a smoke emitter. load builds the movement resource
 * from the same XML element as the feature's own attributes, and doCreate resolves the animation
 * and emitter names. Each instance spawns its movement when constructed and its emitter at birth,
 * and removes the emitter when the gidrah is removed.
 */
package xap.gidrahs;

import com.shavenpuppy.jglib.Resource.Loader;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.sprites.Animation;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.XMLUtil;

import org.w3c.dom.Element;

import xap.Emitter;
import xap.Game;
import xap.Gunner;
import xap.HomingMovement;
import xap.features.EmitterFeature;
import xap.features.EntityFeature;
import xap.resources.HomingMovementResource;

/**
 * Gunner Gidrah
 */
public class GunnerFeature extends BasicGidrahFeature {

	/**
	 * Serialisation cookie
	 */
	public static final long serialVersionUID = 1L;
	
	// Resources
	private HomingMovementResource movementFeature;
	/**
	 * Base gap between shots; later gaps shrink by difficultyFactor per level, down to half of it.
	 */
	private int shootInterval;
	private float resInDistance;
	private float difficultyFactor;
	private String gunnerAnimation;
	private String gunnerShadowAnimation;
	private String smokeEmitter;

	// Transients
	private transient Animation gunnerAnimationResource;
	private transient Animation gunnerShadowAnimationResource;
	private transient EmitterFeature smokeEmitterFeature;

	/**
	 * A Gunner Instance
	 */
	private final class GunnerInstance extends BasicGidrahInstance implements Gunner {

		private int shootTick;
		private Emitter smokeEmitterInstance;
		private final HomingMovement movement;

		/**
		 * Constructor
		 */
		GunnerInstance() {
			// The movement is bound to this instance at spawn, so load must already have built
			// movementFeature.
			movement = movementFeature.spawn(this);
		}

		/**
		 * @see xap.gidrahs.BasicGidrahFeature.BasicGidrahInstance#initSprite()
		 */
		protected void initSprite() {
			sprite.setAnimation(gunnerAnimationResource);
			shadowSprite.setAnimation(gunnerShadowAnimationResource);
			shadowSprite.setScale(FPMath.TWO);
		}

		/**
		 * @see xap.features.GidrahFeature.GidrahInstance#doResIn()
		 */
		protected void doResIn() {
			randomLocation(position);
		}

		/**
		 * @see xap.gidrahs.BasicGidrahFeature.BasicGidrahInstance#doGidrahBirth()
		 */
		protected void doGidrahBirth() {

			// Runs before the base class places the sprites, so the gidrah first shows within
			// resInDistance of the player.
			randomLocation(Game.getPlayer().getLastKnownPosition(), resInDistance, position);

			// Fix up shooting interval
			shootTick = shootInterval;
			// The emitter starts at the birth position; afterwards only its velocity is copied
			// from the gidrah each tick.
			smokeEmitterInstance = smokeEmitterFeature.spawn(position.getX(), position.getY(), position.getZ(), 0, 0, 0);
		}

		/**
		 * @see xap.gidrahs.BasicGidrahFeature.BasicGidrahInstance#doGidrahTick()
		 */
		protected void doGidrahTick() {

			super.doGidrahTick();

			// Head towards the player
			movement.setDestination(Game.getPlayer().getLastKnownPosition().getX(), Game.getPlayer().getLastKnownPosition().getY());
			movement.tick();
			sprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
			shadowSprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
			smokeEmitterInstance.getVelocity().set(velocity);

			// Shoot stuff at the player
			shootTick -= Game.getOptions().getTicksPerFrame();
			if (shootTick <= 0) {
				fire();
				// The cast applies before the shift. Example: interval 120 and factor 5 give 70 at
				// level 10 and 60 from level 12 on, halved to 35 or 30 with speed shift 1; the
				// first gap after birth is the full unshifted interval.
				shootTick = (int) Math.max(shootInterval / 2, shootInterval - Game.getCurrentLevel() * difficultyFactor) >> Game.getOptions().getSpeedShift();
			}
		}

		/**
		 * @see xap.features.GidrahFeature.GidrahInstance#doGidrahRemove()
		 */
		protected void doGidrahRemove() {
			super.doGidrahRemove();
			// The emitter exists only once birth has run, hence the null check.
			if (smokeEmitterInstance != null) {
				smokeEmitterInstance.remove();
			}
		}

	}

	/**
	 * Constructor
	 */
	public GunnerFeature(String name) {
		super(name);
	}

	/**
	 * @see com.shavenpuppy.jglib.Resource#load(Element, Loader)
	 */
	public void load(Element element, Loader loader) throws Exception {
		super.load(element, loader);
		movementFeature = new HomingMovementResource();
		movementFeature.load(element, loader);
		shootInterval = XMLUtil.getInt(element, "shootinterval");
		difficultyFactor = XMLUtil.getFloat(element, "difficultyfactor");
		resInDistance = XMLUtil.getFloat(element, "resindistance");
		gunnerAnimation = XMLUtil.getString(element, "gunneranimation");
		gunnerShadowAnimation = XMLUtil.getString(element, "gunnershadowanimation");
		smokeEmitter = XMLUtil.getString(element, "smokeemitter");
	}

	/**
	 * @see com.shavenpuppy.jglib.resources.ResourceFeature#doCreate()
	 */
	protected void doCreate() throws Exception {
		super.doCreate();
		gunnerAnimationResource = (Animation) Resources.get(gunnerAnimation);
		gunnerShadowAnimationResource = (Animation) Resources.get(gunnerShadowAnimation);
		smokeEmitterFeature = (EmitterFeature) Resources.get(smokeEmitter);
	}

	/**
	 * @see com.shavenpuppy.jglib.resources.ResourceFeature#doDestroy()
	 */
	protected void doDestroy() {
		super.doDestroy();
		gunnerAnimationResource = null;
		gunnerShadowAnimationResource = null;
		smokeEmitterFeature = null;
	}
	
	/**
	 * @see xap.features.EntityFeature#doSpawn()
	 */
	protected EntityFeature.EntityInstance doSpawn() {
		return new GunnerInstance();
	}

}
