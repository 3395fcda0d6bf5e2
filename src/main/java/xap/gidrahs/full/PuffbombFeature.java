package xap.gidrahs.full;

import com.shavenpuppy.jglib.Resource.Loader;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.sprites.Animation;
import com.shavenpuppy.jglib.sprites.SpriteImage;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.Util;
import com.shavenpuppy.jglib.util.XMLUtil;
import com.shavenpuppy.jglib.vector.Vector3i;

import org.w3c.dom.Element;

import xap.Bullet;
import xap.Game;
import xap.features.EmitterFeature;
import xap.features.EntityFeature;
import xap.gidrahs.BasicGidrahFeature;

/**
 * Puffbomb feature
 */
public class PuffbombFeature extends BasicGidrahFeature {

	public static final long serialVersionUID = 1L;

	/** Phases */
	private static final int
	WAITING = 0,
	EXPLODING = 1,
	FLYING = 2
	;

	/** Pooled scratch vector */
	private static final Vector3i scratchVector = new Vector3i();
	
	/**
	 * Create me
	 * @param name
	 */
	public PuffbombFeature(String name) {
		super(name);
	}

	protected EntityFeature.EntityInstance doSpawn() {
		return new PuffbombInstance();
	}

	/**
	 * Non-static inner class
	 */
	private class PuffbombInstance extends BasicGidrahInstance {

		/** Tick down */
		private int tick;

		/** My phase */
		private int phase;

		/** Speed */
		private int speed;

		/** The angle I fly in */
		private int angle;
		
		/** The number of generations of splitting so far */
		private int children;

		/**
		 * Constructor
		 */
		PuffbombInstance() {
			super();
		}

		@Override
		protected void initSprite() {
			sprite.setImage(sporeImageResource);
			shadowSprite.setImage(sporeShadowImageResource);
			shadowSprite.setScale(FPMath.TWO);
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
		protected void doGidrahTick() {
			super.doGidrahTick();

			// WAITING deliberately falls through into EXPLODING once the countdown ends, so the
			// animation event is checked on the same tick that explode() runs.
			switch (phase) {
			case WAITING:
				tick -= Game.getOptions().getTicksPerFrame();
				if (tick <= 0) {
					explode();
				} else {
					return;
				}
			case EXPLODING:
				if (sprite.getEvent() == 0) {
					return;
				}
				// The parent leaves play as soon as the explosion animation raises an event; its
				// children or bullets start from its last position.
				remove();
				int nSpores = Util.random(minSpores, maxSpores);
				// Once the generation limit or the live-bomb cap is reached, the bomb scatters
				// bullets instead of splitting, which keeps the number of bombs bounded.
				if (children >= maxChildren || totalPuffbombs >= maxPuffbombs) {
					// Fire spores instead
					for (int i = 0; i < nSpores; i++) {
						int angle = Util.random(0, 65535);
						// The aim point is the unit direction scaled by 256 from the bomb's
						// position. Only its direction from the bomb matters for the shot.
						scratchVector.set(position.getX()+(FPMath.cos(angle)<<8), 
								position.getY()+(FPMath.sin(angle)<<8), 0);
						Bullet b = (Bullet) bulletFeature.spawn();
						// If the bullet pool is empty, the remaining spores are dropped.
						if (b == null) {
							break;
						}
						b.fireAt(this, scratchVector, 100);
					}
					return;
				}
				// The generation count is raised before it is copied, so every child records one
				// more generation than its parent.
				children ++;
				for (int i = 0; i < nSpores; i++) {
					PuffbombInstance newBomb = (PuffbombInstance) PuffbombFeature.this.spawn();
					// If a spawn fails, the remaining children are not created.
					if (newBomb == null) {
						return;
					}
					newBomb.position.set(position);
					// Children start in flight rather than waiting, moving away from the parent
					// before their own countdown begins.
					newBomb.phase = FLYING;
					newBomb.children = children;
					newBomb.angle = Util.random(0, 65535);
					// Speed and deceleration are both shifted by the same speed shift,
					// so the bomb drifts the same distance at any speed setting.
					newBomb.speed = Util.random(minVelocity, maxVelocity) << Game.getOptions().getSpeedShift();
					newBomb.hatch();
				}
				break;
			case FLYING:
				speed -= deceleration<<Game.getOptions().getSpeedShift();
				// When the drift stops, the bomb re-arms with a fresh random countdown, so every
				// generation waits before it explodes in turn.
				if (speed <= 0) {
					phase = WAITING;
					tick = Util.random(minTime, maxTime);
					return;
				}
				// Velocity is rebuilt every tick because speed shrinks each tick while the angle
				// stays fixed.
				velocity.set(
						FPMath.mul(FPMath.cos(angle), speed), 
						FPMath.mul(FPMath.sin(angle), speed), 
						0);
				Vector3i.add(position, velocity, position);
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
				break;
			default:
				assert false;
				break;
			}
		}

		@Override
		protected void doResIn() {
			// The res-in distance is resInDistance plus or minus half of resInVariation. For
			// example, 100 with a variation of 40 gives 80 to 120 from the player.
			randomLocation(
					Game.getPlayer().getLastKnownPosition(),
					((float) Math.random()-0.5f)*resInVariation + resInDistance,
					position
			);
			phase = WAITING;
			tick = Util.random(minTime, maxTime);
		}

		/**
		 * Explode!
		 */
		private void explode() {
			sprite.setAnimation(explosionAnimationResource);
			shadowSprite.setAnimation(explosionShadowAnimationResource);
			phase = EXPLODING;
			sporeExplosionEmitterFeature.spawn(
					position.getX(), position.getY(), 0, 0, 0, 0
			);
		}

		@Override
		protected void doGidrahBirth() {
			super.doGidrahBirth();
			// totalPuffbombs is shared by all instances of this feature and counts the live bombs
			// checked against maxPuffbombs.
			totalPuffbombs ++;
		}

		@Override
		protected void doGidrahRemove() {
			super.doGidrahRemove();
			totalPuffbombs --;
		}

	}

	/** Minimum time before exploding */
	private int minTime;

	/** Maximum time before exploding */
	private int maxTime;
	
	/** The minimum spores spawned */
	private int minSpores;
	
	/** The maximium spores spawned */
	private int maxSpores;
	
	/** The min velocity of spores spawned */
	private int minVelocity;

	/** The max velocity of spores spawned */
	private int maxVelocity;

	/** The name of the spore image */
	private String sporeImage;

	/** The name of the shadow spore image */
	private String sporeShadowImage;

	/** The name of the explosion animation */
	private String explosionAnimation;

	/** The name of the shadow explosion animation */
	private String explosionShadowAnimation;

	/** The name of the spore explosion emitter */
	private String sporeExplosionEmitter;

	/** The variation in res-in distance */
	private int resInVariation;

	/** The res-in distance */
	private int resInDistance;

	/** The deceleration */
	private int deceleration;
	
	/** The maximum number of generations a puffbomb can split into */
	private int maxChildren;
	
	/** The maximum number of puffbombs that can be on screen at once */
	private int maxPuffbombs;
	
	/** Spore Image */
	private transient SpriteImage sporeImageResource;

	/** Spore Shadow Image */
	private transient SpriteImage sporeShadowImageResource;

	/** Explosion Animation */
	private transient Animation explosionAnimationResource;

	/** Explosion Shadow Animation */
	private transient Animation explosionShadowAnimationResource;

	/** Explosion Emitter */
	private transient EmitterFeature sporeExplosionEmitterFeature;
	
	/** The total number of puffbombs currently on the screen */
	private transient int totalPuffbombs;

	@Override
	protected void doCreate() throws Exception {
		super.doCreate();
		// The configured names are resolved to resources here, and doDestroy() drops them again.
		sporeImageResource = (SpriteImage) Resources.get(sporeImage);
		sporeShadowImageResource = (SpriteImage) Resources.get(sporeShadowImage);
		explosionAnimationResource = (Animation) Resources.get(explosionAnimation);
		explosionShadowAnimationResource = (Animation) Resources.get(explosionShadowAnimation);
		sporeExplosionEmitterFeature = (EmitterFeature) Resources.get(sporeExplosionEmitter);
	}

	@Override
	protected void doDestroy() {
		super.doDestroy();
		sporeImageResource = null;
		sporeShadowImageResource = null;
		explosionAnimationResource = null;
		explosionShadowAnimationResource = null;
		sporeExplosionEmitterFeature = null;
	}

	@Override
	public void load(Element e, Loader l) throws Exception {
		super.load(e, l);

		resInVariation = XMLUtil.getInt(e, "resinvariation");
		resInDistance = XMLUtil.getInt(e, "resindistance");
		maxChildren = XMLUtil.getInt(e, "maxchildren");
		minTime = XMLUtil.getInt(e, "mintime");
		maxTime = XMLUtil.getInt(e, "maxtime");
		minSpores = XMLUtil.getInt(e, "minspores");
		maxSpores = XMLUtil.getInt(e, "maxspores");
		// Velocities and deceleration are held in fixed point; times and counts stay plain ints.
		minVelocity = FPMath.fpValue(XMLUtil.getFloat(e, "minvelocity"));
		maxVelocity = FPMath.fpValue(XMLUtil.getFloat(e, "maxvelocity"));
		deceleration = FPMath.fpValue(XMLUtil.getFloat(e, "deceleration"));

		sporeImage = XMLUtil.getString(e, "sporeimage");
		sporeShadowImage = XMLUtil.getString(e, "sporeshadowimage");
		explosionAnimation = XMLUtil.getString(e, "explosionanimation");
		explosionShadowAnimation = XMLUtil.getString(e, "explosionshadowanimation");
		sporeExplosionEmitter = XMLUtil.getString(e, "sporeexplosionemitter");
		maxPuffbombs = XMLUtil.getInt(e, "maxpuffbombs");
	}

	@Override
	public void onNewLevel() throws Exception {
		super.onNewLevel();
		// The count is reset on a new level so bombs from the previous level are not counted.
		totalPuffbombs = 0;
	}
	
}
