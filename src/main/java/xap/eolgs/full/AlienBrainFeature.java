/*
 * Implements a boss enemy: a brain in a jar that hovers above the ground on legs and has eyes, all
 * defined by one XML element. load reads numbers and resource names from attributes and turns leg
 * and eye child elements into Leg and Eye features; doCreate then resolves those names to images,
 * emitters, sounds and the gidrah the brain spawns. Each AlienBrainInstance owns one Leg.Instance
 * and one Eye.Instance per configured leg and eye. On every tick the brain moves and bobs first,
 * then its legs and eyes copy its position. Shots are tested against the legs first; only shots
 * that miss every leg wound the brain and crack its jar, and losing every leg makes the brain fall
 * to the ground.
 */
package xap.eolgs.full;

import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.interpolators.CosineInterpolator;
import com.shavenpuppy.jglib.interpolators.LinearInterpolator;
import com.shavenpuppy.jglib.openal.ALBuffer;
import com.shavenpuppy.jglib.resources.ColorSequenceResource;
import com.shavenpuppy.jglib.sprites.Animation;
import com.shavenpuppy.jglib.sprites.Sprite;
import com.shavenpuppy.jglib.sprites.SpriteImage;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.Util;
import com.shavenpuppy.jglib.util.XMLUtil;
import com.shavenpuppy.jglib.vector.Vector3i;

import java.util.ArrayList;
import java.util.HashMap;

import org.lwjgl.util.Color;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import xap.Emitter;
import xap.Feature;
import xap.Game;
import xap.Gidrah;
import xap.HomingMovement;
import xap.Living;
import xap.Moving;
import xap.Nuke;
import xap.Player;
import xap.SmartBomb;
import xap.features.EmitterFeature;
import xap.features.EntityFeature;
import xap.features.GidrahFeature;
import xap.resources.HomingMovementResource;

public class AlienBrainFeature extends GidrahFeature {

	public static final long serialVersionUID = 1L;

	/**
	 * Maps child tag names to the classes the loader creates for them; load pushes this map only
	 * while it parses the brain element.
	 */
	private static final HashMap mapping = new HashMap();
	static {
		mapping.put("leg", Leg.class);
		mapping.put("eye", Eye.class);
	}

	/**
	 * Values for AlienBrainInstance.phase. WOBBLING follows the player and runs the attack and
	 * spawn timers. SUCKING stops homing and pulls the player in.
	 */
	private static final int WOBBLING = 0;
	private static final int SUCKING = 1;
	
	/**
	 * Scratch colour that each eye's tick fills from the suction colour sequence, so no Color is
	 * allocated per frame.
	 */
	private static final Color color = new Color();
	
	/**
	 * Each leg
	 */
	private ArrayList legs;

	/**
	 * Each jar
	 */
	private ArrayList jars;

	/**
	 * Jar shadow
	 */
	private String jarShadow;

	/**
	 * Animation
	 */
	private String brain;

	/**
	 * Brain shadow
	 */
	private String brainShadow;

	/**
	 * Eye sprites
	 */
	private ArrayList eyes;

	/**
	 * Radius of legs
	 */
	private int legRadius;

	/**
	 * Leg hitpoints
	 */
	private int legHitPoints;

	/**
	 * Jet emitter
	 */
	private String jetEmitter;

	/**
	 * Leg explosion emitter
	 */
	private String legExplosionEmitter;

	/**
	 * Height above ground
	 */
	private int height;

	/**
	 * Wobble amount
	 */
	private int bob;

	/**
	 * Wobble rate
	 */
	private int bobRate;

	/**
	 * Distance from player
	 */
	private int distance;

	/**
	 * Homing movement
	 */
	private HomingMovementResource homingMovement;

	/**
	 * Attack interval range
	 */
	private int minAttackInterval;

	/**
	 * Upper bound of the random attack gap; setNextAttackTime passes the pair to Util.random.
	 */
	private int maxAttackInterval;

	/**
	 * Spawn interval range
	 */
	private int minSpawnInterval;

	private int maxSpawnInterval;

	/**
	 * Spawn
	 */
	private String spawn;

	/**
	 * Spawn sound
	 */
	private String spawnSound;

	/**
	 * Max. spawn at once
	 */
	private int maxSpawn;

	/**
	 * Fleshy ricochet
	 */
	private String fleshyRicochet;

	/**
	 * Crash emitter
	 */
	private String crashEmitter;

	/**
	 * Smash emitter
	 */
	private String smashEmitter;

	/**
	 * Small radius
	 */
	private int smallRadius, smallRadiusSquared;

	/**
	 * Suction sound
	 */
	private String suctionSound;

	/**
	 * Suction power
	 */
	private float suctionPower;

	/**
	 * Suction duration
	 */
	private int suctionDuration;
	
	/**
	 * Suction color sequence
	 */
	private String suctionColorsequence;
	
	/**
	 * Resources
	 */
	private transient SpriteImage jarShadowResource;
	/**
	 * Resolved by name in doCreate and cleared in doDestroy; transient, so they are not serialised
	 * with the feature.
	 */
	private transient SpriteImage brainShadowResource;
	private transient Animation brainAnimationResource;
	/**
	 * One image per jar element, in document order. Index 0 is the undamaged jar, and the array
	 * length sets how many damage stages are shown before the jar smashes.
	 */
	private transient SpriteImage[] jarResource;
	private transient EmitterFeature jetEmitterFeature;
	private transient EmitterFeature legExplosionEmitterFeature;
	/**
	 * Gidrah feature that is spawned each time the spawn timer fires during WOBBLING.
	 */
	private transient GidrahFeature spawnFeature;
	/**
	 * doCreate leaves this and suctionSoundResource null when the game has no sound.
	 */
	private transient ALBuffer spawnSoundResource;
	private transient EmitterFeature fleshyRicochetFeature;
	private transient EmitterFeature crashEmitterFeature;
	private transient EmitterFeature smashEmitterFeature;
	/**
	 * Read at the brain's suctionTick to tint the eyes while the brain is sucking.
	 */
	private transient ColorSequenceResource suctionColorsequenceResource;
	private transient ALBuffer suctionSoundResource;

	/**
	 * A single leg
	 */
	public static class Leg extends Feature {

		public static final long serialVersionUID = 1L;
		/**
		 * Offset of the leg from the brain centre in whole units, read raw from XML. tick converts
		 * it to fixed point with FPMath.fpValue before adding it to the brain position.
		 */
		private int xoffset;
		private int yoffset;
		private String image;
		private String shadow;

		/**
		 * Resolved in doCreate. shadowResource stays null when no shadow attribute was given, and
		 * instances then get no shadow sprite.
		 */
		private SpriteImage imageResource;
		private SpriteImage shadowResource;

		/**
		 * An instance of a leg
		 */
		public class Instance implements Living {

			/**
			 * The owning brain; every tick and every damage test is measured from its position.
			 */
			private final AlienBrainInstance brainInstance;
			private final AlienBrainFeature brainFeature;

			/**
			 * My position
			 */
			private final Vector3i position = new Vector3i();

			/**
			 * Amount of damage so far
			 */
			private int wounds;

			/**
			 * Determinant of death
			 */
			private boolean active = true;

			/**
			 * My outgassing emitter
			 */
			private Emitter emitterInstance;

			/**
			 * My sprite
			 */
			private Sprite sprite;

			/**
			 * My shadow sprite
			 */
			private Sprite shadowSprite;

			/**
			 * My damage indication state
			 */
			private int damageIndicationTick;

			/**
			 * Constructor
			 * @param brainInstance
			 * @param brainFeature
			 */
			private Instance(AlienBrainInstance brainInstance, AlienBrainFeature brainFeature) {
				this.brainInstance = brainInstance;
				this.brainFeature = brainFeature;
				// Outgassing
				emitterInstance = brainFeature.jetEmitterFeature.spawn(
						brainInstance.position.getX() + xoffset, 
						brainInstance.position.getY() + yoffset, 
						0, 
						0, 
						0, 
						0
				);
				// The leg sits on layer 1. Its shadow sits on layer -2 at twice the scale, the
				// same layer and scale the brain uses for its shadows.
				sprite = Game.allocateSprite(this);
				sprite.setImage(imageResource);
				sprite.setLayer(1);
				if (shadowResource != null) {
					shadowSprite = Game.allocateSprite(this);
					shadowSprite.setImage(shadowResource);
					shadowSprite.setScale(FPMath.TWO);
					shadowSprite.setLayer(-2);
				}
			}

			/**
			 * Move
			 */
			void tick() {
				// A dead leg has already released its sprites and emitter, so every later call has
				// to stop here.
				if (!active) {
					return;
				}
				// Counts the flash down by the ticks in this frame; the flash set in damage ends
				// once the count reaches zero or below.
				if (damageIndicationTick > 0) {
					damageIndicationTick -= Game.getOptions().getTicksPerFrame();
					if (damageIndicationTick <= 0) {
						sprite.setFlash(false);
					}
				}
				// The leg has no motion of its own. Each tick it is placed at the brain position
				// plus its offset, at the brain's height, and the outgassing emitter follows it.
				position.set(
						brainInstance.position.getX() + FPMath.fpValue(xoffset), 
						brainInstance.position.getY() + FPMath.fpValue(yoffset), 
						brainInstance.position.getZ()
				);
				sprite.setLocation(
						FPMath.intValue(position.getX()),
						FPMath.intValue(position.getY()),
						FPMath.intValue(position.getZ())
				);
				if (shadowSprite != null) {
					shadowSprite.setLocation(
							FPMath.intValue(position.getX()),
							FPMath.intValue(position.getY()),
							FPMath.intValue(position.getZ())
					);
				}
				emitterInstance.setPosition(position.getX(), position.getY(), position.getZ());
			}

			/**
			 * Damage
			 * @param x
			 * @param y
			 * @return whether the damage hit me
			 */
			boolean damage(int points, int x, int y) {
				// Dead legs report no hit. Shots then pass through to the brain, and a crash can
				// start only on the shot that kills the last live legs.
				if (!active) {
					return false;
				}

				// The test runs in whole units: the brain and hit positions are converted from
				// fixed point and compared with legRadius, which load stores unconverted.
				float legx = FPMath.floatValue(brainInstance.position.getX()) + xoffset;
				float legy = FPMath.floatValue(brainInstance.position.getY()) + yoffset;
				float hitx = FPMath.floatValue(x) - legx;
				float hity = FPMath.floatValue(y) - legy;
				double distance = Math.sqrt(hitx * hitx + hity * hity);
				if (distance <= brainFeature.legRadius) {
					// Wounds must exceed legHitPoints, not just reach it. With 10 hit points, hits
					// of 5 bring wounds to 5 and then 10, which only flash, and a third hit brings
					// 15, which kills.
					wounds += points;
					if (wounds > brainFeature.legHitPoints) {
						kill();
					} else {
						sprite.setFlash(true);
						// The flash lasts 4 ticks and is counted down in tick.
						damageIndicationTick = 4;
					}
					return true;
				} else {
					return false;
				}
			}

			/**
			 * Die
			 */
			void kill() {
				// Bursts at the leg's last position, then releases everything through remove.
				brainFeature.legExplosionEmitterFeature.spawn(
						position.getX(),
						position.getY(),
						position.getZ(),
						0,
						0,
						0
				);
				remove();
			}

			/* (non-Javadoc)
			 * @see xap.Living#isAlive()
			 */
			public boolean isAlive() {
				return active;
			}

			/* (non-Javadoc)
			 * @see xap.Living#getVelocity()
			 */
			public Vector3i getVelocity() {
				// Legs have no velocity of their own; the dest overload returns dest untouched.
				// Only tick moves a leg, by following the brain.
				return null;
			}

			/* (non-Javadoc)
			 * @see xap.Moving#getVelocity(com.shavenpuppy.jglib.vector.Vector3i)
			 */
			public Vector3i getVelocity(Vector3i dest) {
				return dest;
			}

			/* (non-Javadoc)
			 * @see xap.Moving#setVelocity(int, int, int)
			 */
			public void setVelocity(int x, int y, int z) {
				assert false;
			}

			void remove() {
				// Cleared first so that tick, damage and isAlive treat the leg as dead from now
				// on. The null checks let remove run more than once.
				active = false;
				if (sprite != null) {
					sprite.deallocate();
					sprite = null;
				}
				if (shadowSprite != null) {
					shadowSprite.deallocate();
					shadowSprite = null;
				}
				if (emitterInstance != null) {
					emitterInstance.remove();
					emitterInstance = null;
				}
			}

			/* (non-Javadoc)
			 * @see xap.Moving#getPosition()
			 */
			public Vector3i getPosition() {
				return position;
			}

			/* (non-Javadoc)
			 * @see xap.Moving#getPosition(com.shavenpuppy.jglib.vector.Vector3i)
			 */
			public Vector3i getPosition(Vector3i dest) {
				// A null dest gets a fresh copy; otherwise dest is filled and returned. This
				// overload never hands out the live position vector.
				if (dest == null) {
					return new Vector3i(position);
				} else {
					dest.set(position);
					return dest;
				}
			}

			/* (non-Javadoc)
			 * @see xap.Moving#setPosition(int, int, int)
			 */
			public void setPosition(int x, int y, int z) {
				position.set(x, y, z);
			}

			/**
			 * @param alpha  the alpha to set
			 */
			void setAlpha(int alpha) {
				// Sprites are null after remove, so dead legs skip the fade.
				if (sprite != null)
					sprite.setAlpha(alpha);
				if (shadowSprite != null)
					shadowSprite.setAlpha(alpha);
			}
			
		}
		
		/* (non-Javadoc)
		 * @see com.shavenpuppy.jglib.Resource#load(org.w3c.dom.Element, com.shavenpuppy.jglib.Resource.Loader)
		 */
		public void load(Element element, Loader loader) throws Exception {
			super.load(element, loader);
			// Offsets stay in whole units here, whereas Eye.load converts its offsets to fixed
			// point.
			xoffset = XMLUtil.getInt(element, "xoffset");
			yoffset = XMLUtil.getInt(element, "yoffset");
			image = XMLUtil.getString(element, "image");
			// Optional; null means the leg has no shadow.
			shadow = XMLUtil.getString(element, "shadow", null);
		}

		/* (non-Javadoc)
		 * @see xap.Feature#doCreate()
		 */
		protected void doCreate() throws Exception {
			super.doCreate();
			// The names must resolve to SpriteImage resources, or the cast fails.
			imageResource = (SpriteImage) Resources.get(image);
			if (shadow != null){
				shadowResource = (SpriteImage) Resources.get(shadow);
			}
		}

		/* (non-Javadoc)
		 * @see xap.Feature#doDestroy()
		 */
		protected void doDestroy() {
			super.doDestroy();
			imageResource = null;
			shadowResource = null;
		}

		/**
		 * Spawn
		 * @param brainInstance
		 * @param brainFeature
		 * @return Instance
		 */
		Instance spawn(AlienBrainInstance brainInstance, AlienBrainFeature brainFeature) {
			// Called once per configured leg from the AlienBrainInstance constructor.
			return new Instance(brainInstance, brainFeature);
		}

	}

	/**
	 * An alien eye
	 *
	 */
	public static class Eye extends Feature {

		public static final long serialVersionUID = 1L;
		/**
		 * Fixed-point offsets, converted in load.
		 */
		private int xoffset;
		private int yoffset;
		/**
		 * Image names in document order. tick picks index 0 when the player lies toward negative x
		 * and the last index when the player lies toward positive x.
		 */
		private String[] eyeImage;
		/**
		 * Each eye has its own homing settings, read from the eye element by the same kind of
		 * HomingMovementResource the brain uses.
		 */
		private HomingMovementResource homingMovement;

		private SpriteImage[] eyeImageResource;

		/**
		 * An instance of an eye
		 *
		 */
		public class Instance implements Moving {

			/**
			 * My position
			 */
			private final Vector3i position = new Vector3i();

			/**
			 * My velocity
			 */
			private final Vector3i velocity = new Vector3i();

			/**
			 * My sprite
			 */
			private Sprite sprite;

			/**
			 * My master
			 */
			private final AlienBrainInstance brainInstance;
			
			/**
			 * My brain feature
			 */
			private final AlienBrainFeature brainFeature;
			
			/**
			 * My homing movement instance
			 */
			private final HomingMovement movement;

			/**
			 * Constructor
			 * @param brainInstance
			 * @param brainFeature
			 */
			private Instance(AlienBrainInstance brainInstance, AlienBrainFeature brainFeature) {
				this.brainInstance = brainInstance;
				this.brainFeature = brainFeature;
				// The homing movement drives this eye's position. That position is an offset from
				// the brain plus xoffset and yoffset, not a world position.
				movement = homingMovement.spawn(this);
				// Util.random(0, 1) * 2 - 1 maps a result of 0 to -1 and a result of 1 to +1, so
				// each axis of velocity and position starts one whole unit off centre.
				velocity.setX(FPMath.fpValue(Util.random(0, 1) * 2 - 1));
				velocity.setY(FPMath.fpValue(Util.random(0, 1) * 2 - 1));
				position.setX(FPMath.fpValue(Util.random(0, 1) * 2 - 1));
				position.setY(FPMath.fpValue(Util.random(0, 1) * 2 - 1));
				sprite = Game.allocateSprite(this);
				// Layer 3 puts the eye between the brain sprite on layer 2 and the jar on layer 4.
				sprite.setLayer(3);
				// Ticked once here so the sprite has a location and an image before the first
				// frame.
				tick();
			}

			/**
			 * Move
			 */
			void tick() {
				movement.tick();
				// World position is the eye offset plus the brain position plus the fixed eye
				// offset, all in fixed point.
				int px = position.getX() + brainInstance.position.getX() + xoffset;
				int py = position.getY() + brainInstance.position.getY() + yoffset;
				sprite.setLocation(
						FPMath.intValue(px),
						FPMath.intValue(py),
						FPMath.intValue(brainInstance.position.getZ())
				);
				// The vector from the eye to the player's last known position chooses which image
				// the eye shows.
				int dx = Game.getPlayer().getLastKnownPosition().getX() - px;
				int dy = Game.getPlayer().getLastKnownPosition().getY() - py;
				// The absolute atan2 angle runs from 0 to 180 degrees, so positions above and
				// below mirror each other. Clamping to 45..135 and subtracting 45 leaves 0..90.
				double angle = Math.abs(Math.toDegrees(Math.atan2(dy, dx)));
				if (angle < 45.0) {
					angle = 45.0;
				} else if (angle > 135.0) {
					angle = 135.0;
				}
				angle -= 45.0;
				// Interpolates from the last index down to 0, and the int cast truncates. With 5
				// images: a player along +x gives angle 0, clamped to 45, fraction 0, image 4. A
				// player along either y direction gives 90, fraction 0.5, image 2. A player along
				// -x gives 180, fraction 1, image 0.
				int image = (int) LinearInterpolator.instance.interpolate(eyeImage.length - 1, 0.0f, (float) angle / 90.0f);
				sprite.setImage(eyeImageResource[image]);

				// While the brain sucks, the eye's scale pulses randomly in 0.85..1.15 and its
				// tint comes from the colour sequence at the brain's suctionTick. Otherwise scale
				// and colour are reset on every tick.
				if (brainInstance.phase == SUCKING) {
					sprite.setScale(FPMath.fpValue(Math.random() * 0.3 + 0.85));
					brainFeature.suctionColorsequenceResource.getColor(brainInstance.suctionTick, color);
					sprite.setColors(color.getRed(), color.getGreen(), color.getBlue(), 255);
				} else {
					sprite.setScale(FPMath.ONE);
					sprite.setColors(255, 255, 255, 255);
				}
			}

			/**
			 * Just deallocate sprite!
			 */
			void remove() {
				// The null check lets this run more than once; setAlpha also skips the sprite once
				// it is null.
				if (sprite != null) {
					sprite.deallocate();
					sprite = null;
				}
			}

			/* (non-Javadoc)
			 * @see xap.Moving#getPosition()
			 */
			public Vector3i getPosition() {
				return position;
			}

			/* (non-Javadoc)
			 * @see xap.Moving#getVelocity()
			 */
			public Vector3i getVelocity() {
				return velocity;
			}

			/* (non-Javadoc)
			 * @see xap.Moving#getPosition(com.shavenpuppy.jglib.vector.Vector3i)
			 */
			public Vector3i getPosition(Vector3i dest) {
				if (dest == null) {
					return new Vector3i(position);
				} else {
					dest.set(position);
					return dest;
				}
			}

			/* (non-Javadoc)
			 * @see xap.Moving#getVelocity(com.shavenpuppy.jglib.vector.Vector3i)
			 */
			public Vector3i getVelocity(Vector3i dest) {
				if (dest == null) {
					return new Vector3i(velocity);
				} else {
					dest.set(velocity);
					return dest;
				}
			}

			/* (non-Javadoc)
			 * @see xap.Moving#setPosition(int, int, int)
			 */
			public void setPosition(int x, int y, int z) {
				position.set(x, y, z);
			}

			/* (non-Javadoc)
			 * @see xap.Moving#setVelocity(int, int, int)
			 */
			public void setVelocity(int x, int y, int z) {
				velocity.set(x, y, z);
			}

			/**
			 * @param alpha  the alpha to set
			 */
			void setAlpha(int alpha) {
				if (sprite != null)
					sprite.setAlpha(alpha);
			}
			
		}

		/* (non-Javadoc)
		 * @see xap.Feature#doCreate()
		 */
		protected void doCreate() throws Exception {
			super.doCreate();
			// One resolved image per name, in the same order as eyeImage.
			eyeImageResource = new SpriteImage[eyeImage.length];
			for (int i = 0; i < eyeImage.length; i++) {
				eyeImageResource[i] = (SpriteImage) Resources.get(eyeImage[i]);
			}
		}

		/* (non-Javadoc)
		 * @see xap.Feature#doDestroy()
		 */
		protected void doDestroy() {
			super.doDestroy();
			eyeImageResource = null;
		}

		/* (non-Javadoc)
		 * @see com.shavenpuppy.jglib.Resource#load(org.w3c.dom.Element, com.shavenpuppy.jglib.Resource.Loader)
		 */
		public void load(Element element, Loader loader) throws Exception {
			super.load(element, loader);
			xoffset = FPMath.fpValue(XMLUtil.getInt(element, "xoffset"));
			yoffset = FPMath.fpValue(XMLUtil.getInt(element, "yoffset"));
			homingMovement = new HomingMovementResource();
			homingMovement.load(element, loader);
			// getElementsByTagName searches all descendants, not just direct children. Each image
			// element's first child is read as its text, and the cast fails if that child is not
			// text.
			NodeList childNodes = element.getElementsByTagName("image");
			ArrayList temp = new ArrayList();
			for (int i = 0; i < childNodes.getLength(); i ++) {
				if (childNodes.item(i) instanceof Element) {
					Element child = (Element)(childNodes.item(i));
					Text textNode = (Text) child.getFirstChild();
					temp.add(textNode.getData());
				}
			}
			// Copies the collected names into a String array of exact size.
			eyeImage = new String[temp.size()];
			temp.toArray(eyeImage);
		}

		/**
		 * Spawn
		 * @param brainInstance
		 * @param brainFeature
		 * @return Instance
		 */
		Instance spawn(AlienBrainInstance brainInstance, AlienBrainFeature brainFeature) {
			return new Instance(brainInstance, brainFeature);
		}

	}

	/**
	 * An instance of an ALienbrain
	 *
	 */
	private class AlienBrainInstance extends GidrahFeature.GidrahInstance {

		private int numLegs;

		/**
		 * Legs
		 */
		private final Leg.Instance[] legInstance;

		/**
		 * Eyes
		 */
		private final Eye.Instance[] eyeInstance;

		/**
		 * My damage indication state
		 */
		private int damageIndicationTick;

		/**
		 * Brain sprite
		 */
		private Sprite brainSprite;

		/**
		 * Jar sprite
		 */
		private Sprite jarSprite;

		/**
		 * Brain shadow sprite
		 */
		private Sprite brainShadowSprite;

		/**
		 * Jar shadow sprite
		 */
		private Sprite jarShadowSprite;

		/**
		 * Jar state
		 */
		private int jarState;

		/**
		 * Movement
		 */
		private final HomingMovement movementInstance;

		/**
		 * Movement tick
		 */
		private int tick;

		/**
		 * Next attack time
		 */
		private int nextAttackTime;

		/**
		 * Next spawn time
		 */
		private int nextSpawnTime;

		/**
		 * Bob tick
		 */
		private int bobTick;

		/**
		 * Crashing
		 */
		private boolean crashing;

		/**
		 * Crash tick
		 */
		private int crashTick;

		/**
		 * Crash emitter!
		 */
		private Emitter crashEmitterInstance;

		/**
		 * Height when crashed
		 */
		private int crashHeight;

		/**
		 * Current spawn state
		 */
		private int spawnTick;
		
		/**
		 * Current state-machine phase
		 */
		private int phase = WOBBLING;
		
		/**
		 * Tick for sucking
		 */
		private int suctionTick;

		/**
		 * Constructor
		 */
		public AlienBrainInstance() {
			// Reads the feature's homing settings and its legs and eyes lists, and the leg spawns
			// use doCreate's emitters, so load and doCreate must have run first. Legs and eyes
			// spawn here, before doResIn sets the start position, and each allocates its sprites
			// at once.
			movementInstance = homingMovement.spawn(this);
			legInstance = new Leg.Instance[legs.size()];
			for (int i = 0; i < legs.size(); i ++) {
				legInstance[i] = ((Leg) legs.get(i)).spawn(this, AlienBrainFeature.this);
			}
			eyeInstance = new Eye.Instance[eyes.size()];
			for (int i = 0; i < eyes.size(); i ++) {
				eyeInstance[i] = ((Eye) eyes.get(i)).spawn(this, AlienBrainFeature.this);
			}
		}

		/**
		 * Initialise my sprites
		 */
		private void initSprite() {
			// Called from doResIn. The brain is on layer 2, the jar on layer 4, and both shadows
			// on layer -2 at twice the scale. The jar starts on its first, undamaged image.
			brainSprite = Game.allocateSprite(this);
			brainSprite.setAnimation(brainAnimationResource);
			brainSprite.setLayer(2);
			jarSprite = Game.allocateSprite(this);
			jarSprite.setImage(jarResource[0]);
			jarSprite.setLayer(4);
			brainShadowSprite = Game.allocateSprite(this);
			brainShadowSprite.setImage(brainShadowResource);
			brainShadowSprite.setScale(FPMath.TWO);
			brainShadowSprite.setLayer(-2);
			jarShadowSprite = Game.allocateSprite(this);
			jarShadowSprite.setImage(jarShadowResource);
			jarShadowSprite.setScale(FPMath.TWO);
			jarShadowSprite.setLayer(-2);
		}

		/* (non-Javadoc)
		 * @see xap.Gidrah#inCollisionWithPlayer(xap.Player)
		 */
		public void inCollisionWithPlayer(Player player) {
			// Does nothing!
		}

		/* (non-Javadoc)
		 * @see xap.features.GidrahFeature.GidrahInstance#inCollisionWithSmartBomb(xap.SmartBomb)
		 */
		public void inCollisionWithSmartBomb(SmartBomb smartBomb) {
			// Does nothing!
		}

		/* (non-Javadoc)
		 * @see xap.features.GidrahFeature.GidrahInstance#inCollisionWithNuke(xap.Nuke)
		 */
		public void inCollisionWithNuke(Nuke nuke) {
			// Does nothing!
		}

		/**
		 * Wobble the brain
		 */
		void bobTheBrain() {
			// bobTick grows by bobRate per tick and is masked to 16 bits so it wraps instead of
			// growing. Z is height plus bob times the cosine of bobTick, so it swings around
			// height.
			bobTick += bobRate * Game.getOptions().getTicksPerFrame();
			bobTick &= 0xffff;
			position.setZ(FPMath.mul(bob, FPMath.cos(bobTick)) + height);
		}

		/**
		 * Crash the brain, i.e. interpolate it down to the ground, then shake the screen when it hits.
		 */
		void crashTheBrain() {
			// Eases Z along a cosine curve from the height at the moment of the crash down to 0 as
			// crashTick runs from 0 to 60 ticks.
			if (position.getZ() > 0) {
				crashTick += Game.getOptions().getTicksPerFrame();
				position.setZ(
						CosineInterpolator.instance.interpolate(
								crashHeight, 
								0, 
								FPMath.fpValue((float)crashTick / 60.0f)
						)
				);
				// Only the tick that lands exactly on 0 shakes the screen. After that the else
				// branch runs, and the grounded brain loses a fifth of its velocity each tick.
				if (position.getZ() == 0) {
					// Screen shake!
					Game.shake(80, 24);
				}
			} else {
				velocity.scale(FPMath.fpValue(0.8f));
			}
			// crashEmitterInstance is set by damage at the moment crashing becomes true, and that
			// flag is the only path into this method.
			crashEmitterInstance.setPosition(position.getX(), position.getY(), position.getZ());
		}

		/**
		 * Update Sprite locations
		 */
		void updateSpriteLocations() {
			// All four sprites share one location converted from fixed point; the shadows differ
			// only in layer and scale.
			int x = FPMath.intValue(position.getX());
			int y = FPMath.intValue(position.getY());
			int z = FPMath.intValue(position.getZ());
			brainSprite.setLocation(x, y, z);
			jarSprite.setLocation(x, y, z);
			brainShadowSprite.setLocation(x, y, z);
			jarShadowSprite.setLocation(x, y, z);
		}

		/**
		 * Perform some bits
		 */
		void tickBits() {
			// Runs after the brain's position and Z are final for this tick, so legs and eyes
			// follow where the brain is now.
			for(int i = 0; i < legInstance.length; i ++) {
				legInstance[i].tick();
			}
			for(int i = 0; i < eyeInstance.length; i ++) {
				eyeInstance[i].tick();
			}
		}

		/* (non-Javadoc)
		 * @see xap.features.GidrahFeature.GidrahInstance#doGidrahTick()
		 */
		protected void doGidrahTick() {
			// Clears both the brain flash and the jar flash, whichever one indicateDamage turned
			// on.
			if(damageIndicationTick > 0) {
				damageIndicationTick -= Game.getOptions().getTicksPerFrame();
				if(damageIndicationTick <= 0) {
					brainSprite.setFlash(false);
					jarSprite.setFlash(false);
				}
			}

			// Can't move if we're sucking up the player
			if (phase == WOBBLING) {
				// Homes toward a point offset by distance along y from the player's last known
				// position.
				movementInstance.setDestination(
						Game.getPlayer().getLastKnownPosition().getX(),
						Game.getPlayer().getLastKnownPosition().getY() + distance
				);
				movementInstance.tick();
			} else if (!crashing) {
				velocity.scale(FPMath.fpValue(0.8f));
			}
			// Nothing here clears crashing, so once a crash starts it replaces the bob from then
			// on.
			if (crashing) {
				crashTheBrain();
			} else {
				bobTheBrain();
			}

			// Legs and eyes update after position and Z are set and before the state machine runs.
			tickBits();
			updateSpriteLocations();

			// State machine
			switch (phase) {

			case WOBBLING:
				// tick advances only while wobbling, so the attack and spawn timers pause during
				// suction.
				tick += Game.getOptions().getTicksPerFrame();
				// Reschedules before attacking. suckPlayer switches the phase, but the spawn check
				// below can still fire in the same tick.
				if(tick > nextAttackTime){
					setNextAttackTime();
					suckPlayer();
				}

				if(tick > nextSpawnTime) {
					// When spawn returns null nothing hatches, but the timer is still rescheduled.
					// A hatched gidrah starts on the ground under the brain.
					Gidrah gidrah = (Gidrah) spawnFeature.spawn();
					if(gidrah != null) {
						gidrah.setPosition(position.getX(), position.getY(), 0);
						gidrah.hatch();
						Game.allocateSound(spawnSoundResource, position, null, this);
					}
					setNextSpawnTime();
				}
				break;

			case SUCKING:
				suctionTick += Game.getOptions().getTicksPerFrame();
				// Once suctionTick passes suctionDuration the brain returns to WOBBLING without
				// pulling on that tick. With a duration of 100 and 1 tick per frame, the pull runs
				// while suctionTick goes from 1 to 100.
				if (suctionTick > suctionDuration) {
					phase = WOBBLING;
					break;
				}
				// Pulls the player toward the brain's x and y with suctionPower on each sucking
				// tick.
				Game.getPlayer().accelerate(position.getX(), position.getY(), suctionPower);
				break;
				
			default:
				assert false;
				
			}
		}

		/**
		 * Perform the suck player attack
		 */
		void suckPlayer() {
			// Resetting suctionTick restarts both the suction duration and the eyes' colour
			// sequence from zero.
			Game.allocateSound(suctionSoundResource, position, null, this);
			suctionTick = 0;
			phase = SUCKING;
		}

		/* (non-Javadoc)
		 * @see xap.features.GidrahFeature.GidrahInstance#doGidrahSpawnTick()
		 */
		protected void doGidrahSpawnTick() {
			spawnTick += Game.getOptions().getTicksPerFrame();
			// Fades everything in over the beam-in emitter's duration, truncating the alpha.
			// Halfway through a 60-tick duration the fraction is 0.5 and alpha is 127. The brain
			// bobs in place but does not home until doGidrahTick runs.
			setAlpha((int)LinearInterpolator.instance.interpolate(0.0f, 255.0f, (float)spawnTick / (float)beamInEmitterFeature.getDuration()));
			bobTheBrain();
			updateSpriteLocations();
			tickBits();
		}

		/* (non-Javadoc)
		 * @see xap.features.GidrahFeature.GidrahInstance#doResIn()
		 */
		protected void doResIn() {
			// Fixed start at 512, 512 on the ground; bobTheBrain lifts it toward height on the
			// next spawn tick. initSprite must come before setAlpha, which needs the sprites.
			position.set(FPMath.fpValue(512), FPMath.fpValue(512), 0);
			initSprite();
			setAlpha(0);
			// Both timers add onto 0 here, so the first attack and the first spawn each come one
			// random interval of tick after the brain starts wobbling.
			setNextAttackTime();
			setNextSpawnTime();
		}

		/**
		 * @param alpha  the alpha to set
		 */
		void setAlpha(int alpha) {
			// Legs and eyes fade along with the brain; dead legs and removed eyes skip their null
			// sprites.
			brainSprite.setAlpha(alpha);
			brainShadowSprite.setAlpha(alpha);
			jarSprite.setAlpha(alpha);
			jarShadowSprite.setAlpha(alpha);
			for (int i = 0; i < legInstance.length; i ++) {
				legInstance[i].setAlpha(alpha);
			}
			for (int i = 0; i < eyeInstance.length; i ++) {
				eyeInstance[i].setAlpha(alpha);
			}
		}
		
		/**
		 * Calculate ticks to next attack
		 */
		private void setNextAttackTime() {
			// Adds to the previous target rather than to tick. With a range of 100..200, the first
			// attack falls at tick 100..200 and each later one lands 100..200 after the previous
			// target.
			nextAttackTime += Util.random(minAttackInterval, maxAttackInterval);
		}

		/**
		 * Calculate ticks to next spawning
		 */
		private void setNextSpawnTime() {
			nextSpawnTime += Util.random(minSpawnInterval, maxSpawnInterval);
		}

		/* (non-Javadoc)
		 * @see xap.features.GidrahFeature.GidrahInstance#removeSprites()
		 */
		protected void removeSprites() {
			// The null checks let this run whether or not initSprite ran and whether or not a
			// crash emitter exists.
			if (brainSprite != null) {
				brainSprite.deallocate();
				brainSprite = null;
			}
			if (brainShadowSprite != null) {
				brainShadowSprite.deallocate();
				brainShadowSprite = null;
			}
			if (jarSprite != null) {
				jarSprite.deallocate();
				jarSprite = null;
			}
			if (jarShadowSprite != null) {
				jarShadowSprite.deallocate();
				jarShadowSprite = null;
			}
			for (int i = 0; i < legInstance.length; i ++) {
				legInstance[i].remove();
			}
			for (int i = 0; i < eyeInstance.length; i ++) {
				eyeInstance[i].remove();
			}
			if (crashEmitterInstance != null) {
				crashEmitterInstance.remove();
				crashEmitterInstance = null;
			}
		}

		/* (non-Javadoc)
		 * @see xap.features.GidrahFeature.GidrahInstance#indicateDamage()
		 */
		protected void indicateDamage() {
			// A jarState below the jar image count means the jar is still showing: hits flash the
			// jar and ricochets use the inherited ricochet emitter. After the smash, hits flash
			// the brain and ricochets use the fleshy emitter.
			if (jarState < jarResource.length) {
				jarSprite.setFlash(true);
			} else {
				brainSprite.setFlash(true);
			}
			// Lasts 2 ticks, counted down in doGidrahTick.
			damageIndicationTick = 2;
		}

		/* (non-Javadoc)
		 * @see xap.features.GidrahFeature.GidrahInstance#makeRicochetSound(int, int)
		 */
		protected void makeRicochetSound(int x, int y) {
			if (jarState < jarResource.length) {
				ricochetFeature.spawn(x, y, 0, velocity.getX(), velocity.getY(), 0);
			} else {
				fleshyRicochetFeature.spawn(x, y, 0, velocity.getX(), velocity.getY(), 0);
			}
		}

		/* (non-Javadoc)
		 * @see xap.features.GidrahFeature.GidrahInstance#damage(int, int, int)
		 */
		public void damage(int points, int x, int y) {
			boolean legHit = false;

			// Do we hit a leg?
			int legCount = 0;
			// |= does not short-circuit, so every leg's damage runs and one shot can wound several
			// overlapping legs.
			for (int i = 0; i < legInstance.length; i ++) {
				legHit |= legInstance[i].damage(points, x, y);
				if (legInstance[i].isAlive()) {
					legCount ++;
				}
			}
			// Homing speed scales with the legs still alive: 4 legs with one dead give a scale of
			// 0.75.
			movementInstance.setScale((float) legCount / (float)legInstance.length);

			if (!legHit) {

				// We don't, apply damage
				super.damage(points, x, y);

				// Update gfx
				int newJarState = (int) LinearInterpolator.instance.interpolate(
						0.0f, (float) jarResource.length + 2.0f, (float) getWounds() / getHitPoints()
				);
				// The jar stage maps the wounds-to-hit-points ratio onto 0 to jar count plus 2,
				// truncated. With 3 jar images, a ratio of 0.5 gives int(2.5) = 2, the third
				// image. A ratio of 0.6 gives 3 and smashes the jar. Stages above 3 only matter to
				// the smash test.
				if (newJarState != jarState) {
					boolean jarWasWhole = jarState < jarResource.length;
					jarState = newJarState;
					// The jar is hidden and the smash emitter spawned on the update that first
					// reaches or passes the jar count, even when one heavy hit skips past it.
					if (jarState >= jarResource.length && jarWasWhole) {
						// Smash emitter
						jarSprite.setActive(false);
						smashEmitterFeature.spawn(
								position.getX(),
								position.getY(),
								position.getZ(),
								0,
								0,
								0
						);
					} else if (jarState < jarResource.length) {
						// While the jar is intact it shows the image for its current stage.
						jarSprite.setImage(jarResource[jarState]);
					}
				}
			} else {
				// When legs are all gone, start crashing
				if (legCount == 0) {
					// Start crash emitter
					crashing = true;
					// The crash descends from the current Z. Because dead legs never report a hit,
					// a leg hit that leaves no legs alive comes only from the shot that kills the
					// last live legs.
					crashHeight = position.getZ();
					crashEmitterInstance = crashEmitterFeature.spawn(
							position.getX(),
							position.getY(),
							position.getZ(),
							0,
							0,
							0
					);
				}
			}
		}

		/* (non-Javadoc)
		 * @see xap.Living#getRadius()
		 */
		public int getRadius() {
			// While the jar is intact the inherited radius applies; after the smash the smaller
			// fixed-point smallRadius does.
			if (jarState < jarResource.length) {
				return super.getRadius();
			} else {
				return smallRadius;
			}
		}

		/* (non-Javadoc)
		 * @see xap.Living#getRadiusSquared()
		 */
		public int getRadiusSquared() {
			// Same switch as getRadius, for the squared value.
			if (jarState < jarResource.length) {
				return super.getRadiusSquared();
			} else {
				return smallRadiusSquared;
			}
		}
		
	}

	/**
	 * Constructor
	 */
	public AlienBrainFeature(String name) {
		super(name);
	}

	/* (non-Javadoc)
	 * @see xap.features.EntityFeature#doSpawn()
	 */
	protected EntityFeature.EntityInstance doSpawn() {
		// Each call builds a new brain with its own leg and eye instances.
		return new AlienBrainInstance();
	}

	/* (non-Javadoc)
	 * @see com.shavenpuppy.jglib.Resource#load(org.w3c.dom.Element, com.shavenpuppy.jglib.Resource.Loader)
	 */
	public void load(Element element, Loader loader) throws Exception {
		super.load(element, loader);
		// legRadius and legHitPoints stay in whole units; height, distance, bob and smallRadius
		// are converted to fixed point below.
		legRadius = XMLUtil.getInt(element, "legradius");
		legHitPoints = XMLUtil.getInt(element, "leghitpoints");
		jetEmitter = XMLUtil.getString(element, "jetemitter");
		legExplosionEmitter = XMLUtil.getString(element, "legexplosionemitter");
		height = FPMath.fpValue(XMLUtil.getInt(element, "height"));
		distance = FPMath.fpValue(XMLUtil.getInt(element, "distance"));
		bob = FPMath.fpValue(XMLUtil.getInt(element, "bob"));
		// bobRate is added unconverted to the 16-bit bob angle on every tick.
		bobRate = XMLUtil.getInt(element, "bobrate");
		brain = XMLUtil.getString(element, "brain");
		brainShadow = XMLUtil.getString(element, "brainshadow");
		jarShadow = XMLUtil.getString(element, "jarshadow");
		minAttackInterval = XMLUtil.getInt(element, "minattackinterval");
		maxAttackInterval = XMLUtil.getInt(element, "maxattackinterval");
		minSpawnInterval = XMLUtil.getInt(element, "minspawninterval");
		maxSpawnInterval = XMLUtil.getInt(element, "maxspawninterval");
		spawn = XMLUtil.getString(element, "spawn");
		spawnSound = XMLUtil.getString(element, "spawnsound");
		maxSpawn = XMLUtil.getInt(element, "maxspawn");
		fleshyRicochet = XMLUtil.getString(element, "fleshyricochet");
		crashEmitter = XMLUtil.getString(element, "crashemitter");
		smashEmitter = XMLUtil.getString(element, "smashemitter");
		suctionDuration = XMLUtil.getInt(element, "suctionduration");
		suctionPower = XMLUtil.getFloat(element, "suctionpower");
		suctionSound = XMLUtil.getString(element, "suctionsound");
		suctionColorsequence = XMLUtil.getString(element, "suctioncolorseq");
		int r = XMLUtil.getInt(element, "smallradius");
		smallRadius = FPMath.fpValue(r);
		// Squares in whole units before converting: r = 3 stores fpValue(3) and fpValue(9).
		smallRadiusSquared = FPMath.fpValue(r * r);

		homingMovement = new HomingMovementResource();
		// The brain's homing settings come from attributes of the brain element itself.
		homingMovement.load(element, loader);
		try {
			legs = new ArrayList(8);
			jars = new ArrayList(4);
			eyes = new ArrayList(2);
			// Lets the loader map leg and eye tags to Leg and Eye while the children are parsed;
			// finally pops the map even if a child throws.
			loader.pushMap(mapping);
			NodeList childNodes = element.getChildNodes();
			for (int i = 0; i < childNodes.getLength(); i ++) {
				Node node = childNodes.item(i);
				if (node instanceof Element) {
					Element child = (Element) node;
					// A jar child supplies only an image name, kept in document order. Any other
					// child element must load as a Leg or an Eye, or loading fails.
					if (child.getTagName().equals("jar")) {
						jars.add(child.getAttribute("image"));
					} else {
						Resource childResource = loader.load(child);
						if (childResource instanceof Leg) {
							legs.add(childResource);
						} else if (childResource instanceof Eye) {
							eyes.add(childResource);
						} else {
							throw new Exception("Illegal sub-node for brain");
						}
					}
				}
			}
		} finally {
			loader.popMap();
		}
	}

	/* (non-Javadoc)
	 * @see xap.Feature#doCreate()
	 */
	protected void doCreate() throws Exception {
		super.doCreate();
		jarShadowResource = (SpriteImage) Resources.get(jarShadow);
		brainShadowResource = (SpriteImage) Resources.get(brainShadow);
		brainAnimationResource = (Animation) Resources.get(brain);
		legExplosionEmitterFeature = (EmitterFeature) Resources.get(legExplosionEmitter);
		jetEmitterFeature = (EmitterFeature) Resources.get(jetEmitter);
		spawnFeature = (GidrahFeature) Resources.get(spawn);
		// Without sound, both sound buffers stay null.
		if (Game.hasSound()) {
			spawnSoundResource = (ALBuffer) Resources.get(spawnSound);
			suctionSoundResource = (ALBuffer) Resources.get(suctionSound);
		}
		fleshyRicochetFeature = (EmitterFeature) Resources.get(fleshyRicochet);
		crashEmitterFeature = (EmitterFeature) Resources.get(crashEmitter);
		smashEmitterFeature = (EmitterFeature) Resources.get(smashEmitter);
		suctionColorsequenceResource = (ColorSequenceResource) Resources.get(suctionColorsequence);
		// The order of the jar elements in the XML becomes the order of the damage stages.
		jarResource = new SpriteImage[jars.size()];
		for (int i = 0; i < jars.size(); i ++) {
			jarResource[i] = (SpriteImage) Resources.get((String) jars.get(i));
		}
		// Legs and eyes are created along with the brain, so their images are resolved before any
		// instance spawns.
		for (int i = 0; i < legs.size(); i ++) {
			((Feature) legs.get(i)).create();
		}
		for (int i = 0; i < eyes.size(); i ++) {
			((Feature) eyes.get(i)).create();
		}
	}

	/* (non-Javadoc)
	 * @see xap.Feature#doDestroy()
	 */
	protected void doDestroy() {
		super.doDestroy();
		jarShadowResource = null;
		brainShadowResource = null;
		brainAnimationResource = null;
		legExplosionEmitterFeature = null;
		jetEmitterFeature = null;
		jarResource = null;
		spawnFeature = null;
		spawnSoundResource = null;
		fleshyRicochetFeature = null;
		crashEmitterFeature = null;
		smashEmitterFeature = null;
		// Child leg and eye features are destroyed along with the brain.
		for (int i = 0; i < legs.size(); i ++) {
			((Feature) legs.get(i)).destroy();
		}
		for (int i = 0; i < eyes.size(); i ++) {
			((Feature) eyes.get(i)).destroy();
		}
	}

}
