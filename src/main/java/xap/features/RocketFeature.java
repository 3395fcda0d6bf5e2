package xap.features;

import com.shavenpuppy.jglib.Resource.Loader;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.sprites.Sprite;
import com.shavenpuppy.jglib.sprites.SpriteImage;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.XMLUtil;
import com.shavenpuppy.jglib.vector.Vector3i;

import org.lwjgl.util.Color;
import org.w3c.dom.Element;

import xap.Blob;
import xap.Entity;
import xap.Game;
import xap.Gidrah;
import xap.Rocket;
import xap.ThrusterEmitter;
import xap.effects.RocketTargetingEffect;
import xap.emitters.ThrusterEmitterFeature;

/**
 * Homing rocket entity, rendered as a sprite with a shadow.  Once fired at a blob,
 * the rocket waits for the blob to be captured, then launches from the player's
 * position towards the blob.  If it hits a Gidrah it is removed.  If the player
 * dies or the blob is not captured while locking on, the rocket is given back
 * to the player.
 */
public class RocketFeature extends EntityFeature {

	public static final long serialVersionUID = 1L;

	// Instance
	
	private final class RocketInstance extends EntityInstance implements Rocket {
		
		private Sprite sprite;	// Our sprite
		private Sprite shadowSprite;	// Our shadow sprite
		private ThrusterEmitter exhaust;	// Exhaust thruster
		private int tick;	// Tick counter
		private final Vector3i target = new Vector3i();	// Our target
		private final Vector3i jet = new Vector3i();	// Jet thrust
		/**
		 * Phases go DORMANT, then LOCKING_ON through fireAt(), then LAUNCHED. None of them go
		 * back.
		 */
		private int phase = DORMANT;	// The rocket's phase

		private Blob blob;		// Blob it's locking onto etc
		
		RocketInstance () {
			super();
		}
		
		/**
		 * Only launched rockets can hit anything.
		 */
		public boolean canCollide() {
			return phase == LAUNCHED;
		}

		protected void doRemove() {
			// Sprites and exhaust exist only after launch, so earlier removals skip this.
			if (sprite != null) {
				sprite.deallocate();
				shadowSprite.deallocate();
				sprite = null;
				shadowSprite = null;
				exhaust.remove();
			}
		}
		
		public void inCollisionWithGidrah (Gidrah gidrah) {
			remove();
		}

		public void spawn() {
		}

		protected void tick() {
			switch (phase) {
			case DORMANT:
				break;
			case LOCKING_ON:
				// Wait until we get the thumbs up from the blob
				if (Game.getPlayer ().isAlive () && blob.isCaptured ()) {
					tick++;
					// The wait shortens as speedShift grows. With launchDelay 30 and speedShift 1,
					// the rocket launches on the 16th tick.
					tick += Game.getOptions().getSpeedShift();
					if (tick > launchDelay) {
						tick = 0;
						phase = LAUNCHED;
						// Activate sprite etc
						sprite = Game.allocateSprite(this);
						shadowSprite = Game.allocateSprite(this);
						// Layer -2 draws the shadow beneath the rocket.
						shadowSprite.setLayer(-2);
						Game.getPlayer().getPosition(position);
						Vector3i.sub(target, position, jet);
						double angle = Math.atan2(jet.getY(), jet.getX());
						// Maps -PI..PI onto -16..16 of the 32 frames. The cast rounds toward zero.
						int spriteAngle = (int)(spriteImage.length * angle / (Math.PI + Math.PI));
						
						// Adjust by additional 5
						spriteAngle += 8 * 5;
						spriteAngle %= 8 * 4;
						
						sprite.setImage(spriteImage[spriteAngle]);
                        shadowSprite.setImage(shadowSpriteImage[spriteAngle]);
						
						exhaust = (ThrusterEmitter) exhaustEmitterFeature.spawn(position.getX(), position.getY(), 0, 0, 0, 0);
						exhaust.setAngle(FPMath.fpYaklyDegrees(angle));
						exhaust.setThrustOn(true);

						// Finally, set the velocity towards the position of the target
						if (jet.getX() == 0 && jet.getY() == 0) {
							// Suicide: nothing is left to move
							remove();
							break;
						} else {
							jet.normalize();
							// Thrust is doubled for each speedShift step, to match the faster tick
							// rate.
							jet.scale (thrust << Game.getOptions().getSpeedShift());
						}

						Game.shake(shakeDuration, shakeMagnitude);
		
						
					} else {
						break;
					}
				} else {
					// We've blown the shot!
					Game.getPlayer().addHomingRockets(1);
					remove();
					break;
				}
				// Just launched: move straight away
			case LAUNCHED:
				tick += 1 + Game.getOptions().getSpeedShift();
				// Range is a lifetime in ticks, not a distance.
				if (tick > range) {
					remove();
				} else {
					accelerate ();
					Vector3i.add(position, velocity, position);
					sprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
					shadowSprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
					exhaust.setPosition(position.getX(), position.getY(), 0);
				}
				break;
			default:
				assert false;
			}
		}
		
		private void accelerate() {
			Vector3i.add(velocity, jet, velocity);
			int maxSpeed2 = maxSpeed << Game.getOptions().getSpeedShift();
			// Squared lengths are compared in fixed point, which avoids a square root.
			if (velocity.lengthSquared() > FPMath.mul(maxSpeed2, maxSpeed2)) {
				velocity.normalize();
				velocity.scale(maxSpeed2);
			}
		}

		public void fireAt(Blob blob) {
			// A rocket can only be fired once, from DORMANT.
			assert phase == DORMANT : "Invalid state change.";
			this.blob = blob;
			// The target is fixed at fire time and does not follow the blob afterwards.
			target.set (blob.getPosition().getX(), blob.getPosition().getY(), 0);
			phase = LOCKING_ON;
			
			// Spawn RocketTargetingEffect
			RocketTargetingEffect.spawn(blob);
		}
		
		public void inCollisionWith(Entity dest) {
			dest.inCollisionWithRocket(this);
		}

		// Radar
		public float getRadarBlip(Color color, Vector3i position) {
			return 0f;
		}
	}
	
	// Phases
	private static final int DORMANT = 0;
	private static final int LOCKING_ON = 1;
	private static final int LAUNCHED = 2;

	private static RocketFeature rocketFeature;

	protected EntityFeature.EntityInstance doSpawn() {
		return new RocketInstance();
	}
	
	// Sprite image prefix
	private String spriteImagePrefix;
	private String shadowSpriteImagePrefix;

	// The emitter that we use to generate the exhaust fumes.
	private String exhaustEmitter;
	private int maxSpeed;
	private int thrust;
	private int launchDelay;
	private int range;
	private int shakeDuration;
	private int shakeMagnitude;
	
	// Cached sprite images
	private transient SpriteImage[] spriteImage;
	private transient SpriteImage[] shadowSpriteImage;
	
	// Resolved references to resources
	private ThrusterEmitterFeature exhaustEmitterFeature;
	
	public void load (Element element, Loader loader) throws Exception {
		
		super.load (element, loader);

		spriteImagePrefix = XMLUtil.getString (element, "spriteimageprefix");
		shadowSpriteImagePrefix = XMLUtil.getString (element, "shadowspriteimageprefix");
		exhaustEmitter = XMLUtil.getString (element, "exhaustemitter");
		// Speed and thrust are stored in fixed point, while the timings stay plain tick counts.
		maxSpeed = FPMath.fpValue (XMLUtil.getFloat (element, "maxspeed"));
		thrust = FPMath.fpValue (XMLUtil.getFloat (element, "thrust"));
		launchDelay = XMLUtil.getInt (element, "launchdelay");
		range = XMLUtil.getInt (element, "range");
		shakeDuration = XMLUtil.getInt (element, "shakeduration");
		shakeMagnitude = XMLUtil.getInt (element, "shakemagnitude");
		
	}

	protected void doCreate() throws Exception {
		
		super.doCreate();
		
		exhaustEmitterFeature = (ThrusterEmitterFeature) Resources.get (exhaustEmitter);
		
		spriteImage = new SpriteImage[8 * 4];
		for (int i = 0 ; i < 8 * 4 ; i++) {
			// Frame names are zero-padded to four digits, for example 0007 and 0012. That holds
			// only for indices below 100.
			if (i < 10) {
				spriteImage[i] = (SpriteImage) Resources.get("spriteimage."+spriteImagePrefix+"000"+i);
			} else {
				spriteImage[i] = (SpriteImage) Resources.get("spriteimage."+spriteImagePrefix+"00"+i);
			}
		}
		shadowSpriteImage = new SpriteImage[8 * 4];
		for (int i = 0 ; i < 8 * 4 ; i++) {
			if (i < 10) {
				shadowSpriteImage[i] = (SpriteImage) Resources.get("spriteimage."+shadowSpriteImagePrefix+"000"+i);
			} else {
				shadowSpriteImage[i] = (SpriteImage) Resources.get("spriteimage."+shadowSpriteImagePrefix+"00"+i);
			}
		}
	}

	protected void doDestroy() {
		super.doDestroy();
		exhaustEmitterFeature = null;
		spriteImage = null;
		shadowSpriteImage = null;
	}

	public void register() {
		super.register();
		rocketFeature = this;
	}
	
	public void deregister() {
		super.deregister();
		rocketFeature = null;
	}

	public static RocketFeature getRocketFeature() throws Exception {
		// register() must have run. The feature is created on first use.
		if (!rocketFeature.isCreated()) {
			rocketFeature.create();
		}
		return rocketFeature;
	}

	/**
	 * Constructor for RocketFeature.
	 * @param name the feature name
	 */
	public RocketFeature(String name) {
		super(name);
	}

}
