/*
 * Defines a very large enemy that drifts to random spots on the battle zone and grows as it takes
 * damage. It releases waves of smaller creatures from its rim at random intervals, and more of
 * them fit in a wave the less it is hurt. When it dies, it flings out a fixed number of other
 * creatures. load reads names and numbers from XML, doCreate turns the names into resources, and
 * doSpawn builds instances that read this shared, per-feature state. Nukes, smart bombs and the
 * player do not affect it.
 */
package xap.eolgs.full;

import com.shavenpuppy.jglib.Resource.Loader;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.interpolators.CosineInterpolator;
import com.shavenpuppy.jglib.interpolators.LinearInterpolator;
import com.shavenpuppy.jglib.openal.ALBuffer;
import com.shavenpuppy.jglib.sprites.Animation;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.Util;
import com.shavenpuppy.jglib.util.XMLUtil;
import com.shavenpuppy.jglib.vector.Vector3i;

import org.lwjgl.util.Color;
import org.w3c.dom.Element;

import xap.Game;
import xap.Gidrah;
import xap.HomingMovement;
import xap.Nuke;
import xap.Player;
import xap.SmartBomb;
import xap.features.EntityFeature;
import xap.features.GidrahFeature;
import xap.gidrahs.BasicGidrahFeature;
import xap.resources.HomingMovementResource;

/**
 * Plain fields hold what load reads from XML; the transient fields hold the resources resolved
 * from those names, and they are only set between doCreate and doDestroy.
 */
public class EnormousJellyFeature extends BasicGidrahFeature {

    /** Serialization id */
    public static final long serialVersionUID = 1L;
	
	/** Live spawn */
	private String liveSpawn;
	
	/** Dead spawn */
	private String deadSpawn;
	
	/** Min spawn */
	private int minSpawn;
	
	/** Max spawn */
	private int maxSpawn;
	
	/** Num dead spawn */
	private int numDeadSpawn;
	
    /** Final scale (max) */
    private int finalScale;
    
    /** Default radius */
    private int defaultRadius;
    
	/** Movement resource */
	private HomingMovementResource movementResource;

    /** Min Attack Interval
     */
    private int minAttackInterval;

    /** Max Attack Interval
     */
    private int maxAttackInterval;

    /** Sound for when spawning */
    private String spawnSound;
    
    /** Wobble animation
     */
    private String wobbleAnimation;

    /** Shadow animation
     */
    private String wobbleShadowAnimation;

	/** Live spawn */
	private transient GidrahFeature liveSpawnFeature;
	
	/** Dead spawn */
	private transient GidrahFeature deadSpawnFeature;
	
	/** Sound resource */
	private transient ALBuffer spawnSoundResource;
	
	/** Wobble animation resource */
	private transient Animation wobbleAnimationResource;
    
	/** Wobble shadow animation resource */
	private transient Animation wobbleShadowAnimationResource;
    
    /**
     * @param name
     */
    public EnormousJellyFeature(String name) {
        super(name);
    }

    /**
	 * @see xap.features.EntityFeature#doSpawn()
	 */
	protected EntityInstance doSpawn() {
		// The instance constructor reads movementResource, so load must have run before any spawn.
		return new EnormousJellyInstance();
	}

	/**
	 * Instances of the EnormousJelly
	 */
	private class EnormousJellyInstance extends BasicGidrahInstance {
		
		/** Internal tick */
		private int tick;
		
		/** Wobble from side to side */
		private final HomingMovement movementInstance;
		
		/** Radius */
		private int currentRadius;
		
		/** Radius squared */
		private int currentRadiusSquared;
		
		/** Next attack time */
		private int nextAttackTime;
		
		/**
		 * Create a Jelly instance
		 */
		public EnormousJellyInstance() {
			// movementResource belongs to the enclosing feature, so every jelly gets its own
			// HomingMovement from one shared template; the first attack delay is chosen straight
			// away.
			movementInstance = movementResource.spawn(this);
			setNextAttackTime();
		}
		
        /**
         * @see xap.Entity#initSprite()
         */
        protected void initSprite() {
            sprite.setAnimation(wobbleAnimationResource);
            shadowSprite.setAnimation(wobbleShadowAnimationResource);
            // This shadow scale is replaced at once by calculateRadius below, because by now the
            // sprite is allocated.
            shadowSprite.setScale(FPMath.TWO);
            calculateRadius();
        }
		
		/**
		 * @see xap.Gidrah#setWounds(int)
		 */
		protected void setWounds(int newWounds) {
			super.setWounds(newWounds);
			// Each change of wounds recomputes size and radius, so the collision radius follows
			// damage.
			calculateRadius();
		}
		
		/**
		 * @see xap.Gidrah#damage(int, int, int)
		 */
		public void damage(int points, int x, int y) {
			super.damage(points, x, y);
			calculateRadius();
		}
		
		/**
		 * Calculate radius
		 */
		private void calculateRadius() {
			// Cosine-eases the scale by the share of hit points lost: at zero wounds it is
			// FPMath.TWO, and when wounds equal hit points it is finalScale.
			int currentScale = CosineInterpolator.instance.interpolate(FPMath.TWO, finalScale, FPMath.fpValue((float) getWounds() / getHitPoints()));
			// Wounds can change before the sprites exist; the radius is still updated so
			// collisions stay right.
			if (sprite != null) {
				sprite.setScale(currentScale);
				shadowSprite.setScale(currentScale);
			}
			// The radius is the fixed-point product of scale and the base radius, so a scale of 2
			// with radius 16 gives 32. The square is cached for getRadiusSquared.
			currentRadius =  FPMath.mul(currentScale, defaultRadius);
			currentRadiusSquared = FPMath.mul(currentRadius, currentRadius);
		}
		
		/**
		 * Set next attack time
		 */
		private void setNextAttackTime() {
			// Sets a random number of ticks between the two configured bounds, counted by tick in
			// doGidrahTick.
			nextAttackTime = Util.random(minAttackInterval, maxAttackInterval);
		}
		
		/**
		 * @see xap.Gidrah#doGidrahTick()
		 */
		protected void doGidrahTick() {
			
			super.doGidrahTick();
			
			// About a 1 in 400 chance each tick of picking a fresh wander destination, so the
			// drift changes course now and then.
			if (Math.random() < 0.0025) {
				selectNewTarget();
			}
			
			movementInstance.tick();
			// The sprites follow the fixed-point position only after the movement has stepped it,
			// converted to whole pixels.
			sprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
			shadowSprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
			
			tick ++;
			if (tick > nextAttackTime) {
				
				// The counter restarts from zero for the next interval.
				tick = 0;
				
				// Spawn some live jellies!
				int n = (int) LinearInterpolator.instance.interpolate(maxSpawn, minSpawn, (float) getWounds() / getHitPoints());
				// n runs from maxSpawn when unhurt down to minSpawn when fully wounded, and the
				// int cast truncates; with max 6, min 2 and half wounds, n is 4.
				for (int i = 0; i < n; i ++) {
					Gidrah gidrah = (Gidrah) liveSpawnFeature.spawn();
					
					int angle = Util.random(0, FPMath.ONE);
					// Puts each new jelly on the current rim: currentRadius out from the centre in
					// a random direction.
					gidrah.setPosition(position.getX() + FPMath.mul(currentRadius, FPMath.cos(angle)), position.getY() + FPMath.mul(currentRadius, FPMath.sin(angle)), 0);
					
					// Hatching comes after positioning, so the spawn starts at the rim.
					gidrah.hatch();
				}
				
				// One sound per wave, played even when n is 0.
				Game.allocateSound(spawnSoundResource, position, null, this);
				
				setNextAttackTime();
			}
		}

        /**
         * @see xap.Entity#doResIn()
         */
        protected void doResIn() {
        	// Appears at a random spot and gets a first wander target at once.
        	randomLocation(position);
        	selectNewTarget();
        }
        
        /**
        * Select new target for wobbling about
        */
       private void selectNewTarget() {
    	   // scratchVector is static and shared by all jellies, so it is read straight away,
    	   // before anything else can overwrite it.
    	   randomLocation(scratchVector);
    	   movementInstance.setDestination(scratchVector.getX(), scratchVector.getY());
       }

		/**
		 * @see xap.Gidrah#getRadarBlip(org.lwjgl.util.Color, com.shavenpuppy.jglib.vector.Vector3i)
		 */
		public float getRadarBlip(Color color, Vector3i pos) {
			super.getRadarBlip(color, pos);
			// The superclass still fills in the colour and position, but the blip size is fixed at
			// 5 no matter how big the jelly is.
			return 5.0f;
		}

        /**
         * @see xap.Entity#inCollisionWithNuke(xap.Nuke)
         */
        public void inCollisionWithNuke(Nuke nuke) {
            // Ignore the nuke
        }

        /**
         * @see xap.Entity#inCollisionWithSmartBomb(xap.SmartBomb)
         */
        public void inCollisionWithSmartBomb(SmartBomb smartBomb) {
            // Ignore the bomb
        }

        /**
         * @see xap.Gidrah#inCollisionWithPlayer(xap.Player)
         */
        public void inCollisionWithPlayer(Player player) {
            // Ignore the player
        }
        
        /**
         * @see xap.Gidrah#onDeath()
         */
        protected void onDeath() {
            super.onDeath();
            
			// Spawn some dead jellies!
			for (int i = 0; i < numDeadSpawn; i ++) {
				Gidrah gidrah = (Gidrah) deadSpawnFeature.spawn();
				
				getPosition(gidrah.getPosition());
				
				int angle = Util.random(0, FPMath.ONE);
				// A random fixed-point speed from 4 to 8, split into x and y by the same random
				// angle, scatters the dead spawn outward from the jelly's position.
				int speed = Util.random(FPMath.fpValue(4), FPMath.fpValue(8));
				
				gidrah.setVelocity(FPMath.mul(speed, FPMath.cos(angle)), FPMath.mul(speed, FPMath.sin(angle)), 0);
				gidrah.hatch();
			}
        }
        
		/**
		 * @see xap.Gidrah#getRadius()
		 */
		public int getRadius() {
			// Cached by calculateRadius, so it grows with damage.
			return currentRadius;
		}
		
		/**
		 * @see xap.Gidrah#getRadiusSquared()
		 */
		public int getRadiusSquared() {
			return currentRadiusSquared;
		}
    }

    /**
     * @see xap.features.GidrahFeature#doCreate()
     */
    protected void doCreate() throws Exception {
        super.doCreate();
        liveSpawnFeature = (GidrahFeature) Resources.get(liveSpawn);
        deadSpawnFeature = (GidrahFeature) Resources.get(deadSpawn);
        // With no sound, spawnSoundResource stays null.
        if (Game.hasSound()) {
        	spawnSoundResource = (ALBuffer) Resources.get(spawnSound);
        }
        wobbleAnimationResource = (Animation) Resources.get(wobbleAnimation);
        wobbleShadowAnimationResource = (Animation) Resources.get(wobbleShadowAnimation);
    }

    /**
     * @see xap.features.GidrahFeature#doDestroy()
     */
    protected void doDestroy() {
        super.doDestroy();
        // Drops the resolved references so the resources can be released, and a later doCreate
        // resolves them again.
        liveSpawnFeature = null;
        deadSpawnFeature = null;
        spawnSoundResource = null;
        wobbleAnimationResource = null;
        wobbleShadowAnimationResource = null;
    }

    /**
     * @see xap.features.GidrahFeature#load(org.w3c.dom.Element, com.shavenpuppy.jglib.Resource.Loader)
     */
    public void load(Element element, Loader loader) throws Exception {
    	
        super.load(element, loader);
       
        liveSpawn = XMLUtil.getString(element, "livespawn");
        deadSpawn = XMLUtil.getString(element, "deadspawn");
        minSpawn = XMLUtil.getInt(element, "minspawn");
        maxSpawn = XMLUtil.getInt(element, "maxspawn");
        numDeadSpawn = XMLUtil.getInt(element, "numdeadspawn");
        minAttackInterval = XMLUtil.getInt(element, "minattackinterval");
        maxAttackInterval = XMLUtil.getInt(element, "maxattackinterval");
        // Scale and radius are stored as fixed point; the spawn counts and intervals stay plain
        // ints.
        finalScale = FPMath.fpValue(XMLUtil.getFloat(element, "finalscale"));
        spawnSound = XMLUtil.getString(element, "spawnsound");
        movementResource = new HomingMovementResource();
        // The homing movement settings come from the same XML element as the jelly.
        movementResource.load(element, loader);
        wobbleAnimation = XMLUtil.getString(element, "wobbleanimation");
        wobbleShadowAnimation = XMLUtil.getString(element, "wobbleshadowanimation");
        defaultRadius = FPMath.fpValue(XMLUtil.getFloat(element, "radius"));
    }
    
	/** Scratch vector */
	private final static Vector3i scratchVector = new Vector3i();
}
