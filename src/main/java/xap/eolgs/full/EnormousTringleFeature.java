/*
 * Defines a huge enemy that fades in, then crosses the battle zone in straight legs, releasing a
 * configured creature at a fixed interval up to a total cap. Each instance manages its own body
 * and shadow sprites, so it allocates, moves, fades and frees them itself. doGidrahTick drives a
 * two-phase machine: THINKING picks a leg whose end lies inside the zone, and WOBBLING moves along
 * it and spawns until the leg runs out. It flashes briefly when damaged but ignores the player,
 * smart bombs and nukes.
 */
package xap.eolgs.full;

import com.shavenpuppy.jglib.Resource.Loader;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.interpolators.LinearInterpolator;
import com.shavenpuppy.jglib.sprites.Animation;
import com.shavenpuppy.jglib.sprites.Sprite;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.Util;
import com.shavenpuppy.jglib.util.XMLUtil;

import org.w3c.dom.Element;

import xap.BattleZone;
import xap.Compass;
import xap.Game;
import xap.Gidrah;
import xap.Nuke;
import xap.Player;
import xap.SmartBomb;
import xap.features.EntityFeature;
import xap.features.GidrahFeature;

/**
 * The enormous Tringle!
 * 
 */
public class EnormousTringleFeature extends GidrahFeature {

    /** Serialization id */
    public static final long serialVersionUID = 1L;
	
	/**
	 * Speed thru the universe
	 */
	private int speed;
	
	/**
	 * Duration of journey in frames
	 */
	private int duration;

	/**
	 * Gidrah spawn interval, in ticks
	 */
	private int spawnInterval;
	
	/**
	 * Wobble animation
	 */
	private String wobbleAnimation;

	/**
	 * Wobble shadow animation
	 */
	private String wobbleShadowAnimation;

	/**
	 * Gidrah to spawn
	 */
	private String spawnGidrah;

	/**
	 * Max Gidrah spawned in total
	 */
	private int maxSpawned;

	/**
	 * Wobble animation
	 */
	private transient Animation wobbleAnimationResource;

	/**
	 * Wobble shadow animation
	 */
	private transient Animation wobbleShadowAnimationResource;
	
	/**
	 * Gidrah to spawn
	 */
	private transient GidrahFeature spawnGidrahFeature;

	/**
	 * Instances of the EnormousTringle
	 */
	private final class EnormousTringleInstance extends GidrahInstance {

		/** Sprites */
		private Sprite sprite, shadowSprite;
		
		/** dx, dy */
		private int dx, dy;
		
		/** duration of journey */
		private int moveDuration;
		
		/** Current phase */
		private int phase;
		
		/** Spawn tick */
		private int spawnTick;
		
		/** Num spawned */
		private int numSpawned;
		
		/** Damage Indication Tick */
		private int damageIndicationTick;
		
		/**
		 * Construct an instance of this
		 */
		EnormousTringleInstance() {
			
		}
		
		/**
		 * Initialize the sprite
		 */
		protected void initSprite() {
			sprite = Game.allocateSprite(this);
			shadowSprite = Game.allocateSprite(this);
			// Layer -2 puts the shadow below the body sprite.
			shadowSprite.setLayer(-2);
			sprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
			shadowSprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
			sprite.setAnimation(wobbleAnimationResource);
			shadowSprite.setAnimation(wobbleShadowAnimationResource);
			shadowSprite.setScale(FPMath.TWO);
		}
		
		/**
		 * @see xap.Gidrah#doGidrahSpawnTick()
		 */
		protected void doGidrahSpawnTick() {
			// Fade in
			spawnTick += Game.getOptions().getTicksPerFrame();
			
			// Alpha rises linearly from 0 to 255 as the fade-in ticks approach the beam-in
			// duration, so halfway gives 127. spawnTick keeps this count, and WOBBLING later
			// counts it down, which delays the first spawn by about the length of the fade-in.
			int alpha = (int) LinearInterpolator.instance.interpolate(0.0f, 255.0f, (float) spawnTick / beamInEmitterFeature.getDuration());
			sprite.setAlpha(alpha);
			shadowSprite.setAlpha(alpha);
		}
		
		/**
		 * Remove sprites
		 */
		protected void removeSprites() {
			// Each sprite is nulled after it is freed, so a second call does nothing.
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
		 * @see xap.Entity#indicateDamage()
		 */
		protected void indicateDamage() {
			sprite.setFlash(true);
			// The flash lasts 4 ticks and is counted down by ticks per frame in doGidrahTick.
			damageIndicationTick = 4;
		}
		
		/**
		 * @see xap.Gidrah#doGidrahTick()
		 */
		protected void doGidrahTick() {
			
			if (damageIndicationTick > 0) {
				damageIndicationTick -= Game.getOptions().getTicksPerFrame();
				if (damageIndicationTick <= 0) {
					sprite.setFlash(false);
				}
			}

			// THINKING has no break, so it drops into WOBBLING and takes the first step of the new
			// leg in the same tick.
			switch (phase) {
			case THINKING:
				// Start moving
				{
					// Starts from a random direction and turns one step each try, using the odd
					// compass entries. It repeats until the whole leg of speed times duration ends
					// inside the zone on both axes.
					int dir = Util.random(0, 3);
					int destx, desty;
					do {
						dir = (dir + 1) & 3;
						dx = Compass.dx[(dir << 1) + 1];
						dy = Compass.dy[(dir << 1) + 1];
						destx = (position.getX() + dx * speed * duration);
						desty = (position.getY() + dy * speed * duration);
					} while (destx < 0 || destx >= BattleZone.FPWIDTH || desty < 0 || desty >= BattleZone.FPWIDTH);
					// At speed shift s, the leg has duration >> s steps of speed << s each, so it
					// covers the same distance; with s = 1 and duration 100 it takes 50
					// double-length steps.
					moveDuration = duration >> Game.getOptions().getSpeedShift();
					dx *= (speed << Game.getOptions().getSpeedShift());
					dy *= (speed << Game.getOptions().getSpeedShift());
					phase = WOBBLING;
				}
			case WOBBLING:
				// Wobble wobble wobble
				spawnTick -= Game.getOptions().getTicksPerFrame();
				// Spawns only when the countdown has expired and fewer than maxSpawned have been
				// made, then reloads the countdown scaled for the speed shift.
				if (spawnTick <= 0 && numSpawned < maxSpawned) {
					// Spawn something
					Gidrah newGidrah = (Gidrah) spawnGidrahFeature.spawn();
					newGidrah.setPosition(position.getX(), position.getY(), 0);
					newGidrah.hatch();
					spawnTick = spawnInterval >> Game.getOptions().getSpeedShift();
					numSpawned ++;
				}
				
				// Move
				position.translate(dx, dy, 0);
				moveDuration--;
				// When the step count reaches zero, the next tick chooses a new leg.
				if (moveDuration == 0) {
					phase = THINKING;
				}
				break;
			default:
				// Catches any phase other than the two defined.
				assert false;
			}
			
			// The sprites may already have been removed, so their location is updated only while
			// they exist.
			if (sprite != null) {
				// Move sprites
				sprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
				shadowSprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
			}
		}
		
		/**
		 * @see xap.Entity#inCollisionWithPlayer(xap.Player)
		 */
		public void inCollisionWithPlayer(Player player) {
			// Ignore the player
		}

		/**
		 * @see xap.Entity#inCollisionWithSmartBomb(xap.SmartBomb)
		 */
		public void inCollisionWithSmartBomb(SmartBomb smartBomb) {
			// Ignore bomb
		}

		/**
		 * @see xap.Entity#inCollisionWithNuke(xap.Nuke)
		 */
		public void inCollisionWithNuke(Nuke nuke) {
			// Ignore nuke
		}
		
		/**
		 * @see xap.Entity#doResIn()
		 */
		protected void doResIn() {
			// Spawn in the centre
			position.set(FPMath.fpValue(512), FPMath.fpValue(512), 0);
			// Always enters at the fixed-point centre (512, 512) and allocates its sprites there.
			initSprite();
		}
	}

	/** Choosing a direction to move in */
	private static final int THINKING = 0;
	
	/** Moving and spawning */
	private static final int WOBBLING = 1;
	
	/**
	 * Constructor
	 * @param name
	 */
	public EnormousTringleFeature(String name) {
		super(name);
	}
	
	/**
	 * @see xap.features.GidrahFeature#load(org.w3c.dom.Element, com.shavenpuppy.jglib.Resource.Loader)
	 */
	public void load(Element element, Loader loader) throws Exception {
		super.load(element, loader);
		
		spawnInterval = XMLUtil.getInt(element, "spawninterval");
		spawnGidrah = XMLUtil.getString(element, "spawngidrah");
		wobbleAnimation = XMLUtil.getString(element, "wobbleanimation");
		wobbleShadowAnimation = XMLUtil.getString(element, "wobbleshadowanimation");
		// Speed becomes fixed point; duration and spawn interval are in ticks and are shifted per
		// tick for game speed.
		speed = FPMath.fpValue(XMLUtil.getFloat(element, "speed"));
		duration = XMLUtil.getInt(element, "duration");
		maxSpawned = XMLUtil.getInt(element, "maxspawned");
	}
	
	/**
	 * @see xap.features.GidrahFeature#doSpawn()
	 */
	protected EntityInstance doSpawn() {
		return new EnormousTringleInstance();
	}

	/**
	 * @see xap.features.GidrahFeature#doCreate()
	 */
	protected void doCreate() throws Exception {
		super.doCreate();
		
		wobbleAnimationResource = (Animation) Resources.get(wobbleAnimation);
		wobbleShadowAnimationResource = (Animation) Resources.get(wobbleShadowAnimation);
		// Turns the configured names into resources, which the instances use through the enclosing
		// feature.
		spawnGidrahFeature = (GidrahFeature) Resources.get(spawnGidrah);
	}
	
	/**
	 * @see xap.features.GidrahFeature#doDestroy()
	 */
	protected void doDestroy() {
		super.doDestroy();
		// Clears the resolved references; a later doCreate resolves them again.
		wobbleAnimationResource = null;
		wobbleShadowAnimationResource = null;
		spawnGidrahFeature = null;
	}
}
