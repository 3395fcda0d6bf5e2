/*
 * Runs homing orbs that chase the player and are destroyed after a set number of hits from
 * gidrahs. load reads the hit points and animation names and builds a HomingMovementResource from
 * the same XML element. Each instance gets its own HomingMovement from that resource at
 * construction, and the movement is re-aimed at the player every tick before it moves. register
 * stores the feature in a static field, so getOrbFeature can create it on first use and return it.
 */
package xap.features.full;

import com.shavenpuppy.jglib.Resource.Loader;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.sprites.Animation;
import com.shavenpuppy.jglib.sprites.Sprite;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.Util;
import com.shavenpuppy.jglib.util.XMLUtil;
import com.shavenpuppy.jglib.vector.Vector3i;

import org.lwjgl.util.Color;
import org.w3c.dom.Element;

import xap.Entity;
import xap.Game;
import xap.Gidrah;
import xap.HomingMovement;
import xap.Orb;
import xap.features.EntityFeature;
import xap.resources.HomingMovementResource;

/**
 * Feature implementation to support orbs
 */
public class OrbFeature extends EntityFeature {
	public static final long serialVersionUID = 1L;
	
	/** Static instance pointer */
	private static OrbFeature orbFeature;

	/** # of hitpoints */
	private int hitPoints;
	
	/** Movement adaptor */
	private HomingMovementResource movementFeature;
	
	/** Animation resource name */
	private String animation;
	
	/** Shadow animation resource name */
	private String shadowAnimation;
	
	/*
	 * Instantiated during game 
	 */
	
	/** Animation resource */ 
	private Animation animationResource;
	
	/** Shadow animation resource */ 
	private Animation shadowAnimationResource;
	
	/**
	 * Spinning orb instance
	 */
	private final class OrbInstance extends EntityInstance implements Orb {
		
		/** Hits taken */
		private int hits;
		
		/** Movement adaptor */
		private final HomingMovement movement;

		/** Main sprite */
		private Sprite sprite;
		
		/** Shadow sprite */
		private Sprite shadowSprite;
		
		/**
		 * Constructor
		 */
		OrbInstance() {
			// movementFeature is set only in load, so an instance cannot be built before the
			// feature has been loaded.
			this.movement = movementFeature.spawn(this);
		}
		
		/* (non-Javadoc)
		 * @see xap.Entity#inCollisionWith(xap.Entity)
		 */
		public void inCollisionWith(Entity dest) {
			dest.inCollisionWithOrb(this);
		}
		
		/* (non-Javadoc)
		 * @see xap.Entity#canCollide()
		 */
		public boolean canCollide() {
			return true;
		}

		/* (non-Javadoc)
		 * @see xap.features.EntityFeature.EntityInstance#doRemove()
		 */
		protected void doRemove() {
			// Both sprites are allocated together in spawn, so a non-null main sprite means there
			// is also a shadow to free.
			if (sprite != null) {
				sprite.deallocate();
				sprite = null;
				shadowSprite.deallocate();
				shadowSprite = null;
			}
		}
		
		/* (non-Javadoc)
		 * @see xap.Orb#inCollisionWithGidrah(xap.Gidrah)
		 */
		public void inCollisionWithGidrah(Gidrah gidrah) {
			hits++;
			// Reaching hitPoints tells the player an orb is gone and then removes it; with 3 hit
			// points, the third gidrah contact does this.
			if (hits >= hitPoints) {
				Game.getPlayer().removeSpinningOrb();
				remove();
			}
		}

		/* (non-Javadoc)
		 * @see xap.Entity#spawn()
		 */
		public void spawn() {
			sprite = Game.allocateSprite(this);
			sprite.setAnimation(animationResource);
			shadowSprite = Game.allocateSprite(this);
			shadowSprite.setAnimation(shadowAnimationResource);
			shadowSprite.setScale(FPMath.TWO);
			// Starting velocity is a random value between -4 and 4 on each axis, in fixed point.
			velocity.set(FPMath.fpValue(Util.random(-4, 4)), FPMath.fpValue(Util.random(-4, 4)), 0);
		}

		/* (non-Javadoc)
		 * @see xap.Entity#tick()
		 */
		protected void tick() {
			// The destination is refreshed every tick so the orb follows the moving player, and
			// the sprites are then placed at the position after movement.
			movement.setDestination(Game.getPlayer().getPosition().getX(), Game.getPlayer().getPosition().getY());
			movement.tick();
			
			sprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
			shadowSprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
		}
		
		/* (non-Javadoc)
		 * @see xap.Entity#getRadarBlip(org.lwjgl.util.Color, com.shavenpuppy.jglib.vector.Vector3i)
		 */
		public float getRadarBlip(Color color, Vector3i pos) {
			return 0.0f;
		}
	}

	/**
	 * Constructor
	 * @param name
	 */
	public OrbFeature(String name) {
		super(name);
	}
	
	/* (non-Javadoc)
	 * @see xap.features.EntityFeature#doSpawn()
	 */
	protected EntityInstance doSpawn() {
		return new OrbInstance();
	}

	/* (non-Javadoc)
	 * @see com.shavenpuppy.jglib.Resource#load(org.w3c.dom.Element, com.shavenpuppy.jglib.Resource.Loader)
	 */
	public void load(Element element, Loader loader) throws Exception {
		super.load(element, loader);
		
		hitPoints = XMLUtil.getInt(element, "hitpoints");
		animation = XMLUtil.getString(element, "animation");
		shadowAnimation = XMLUtil.getString(element, "shadowanimation");
		// The movement settings are read from the same element as the orb's own attributes.
		this.movementFeature = new HomingMovementResource();
		this.movementFeature.load(element, loader);
	}

	/* (non-Javadoc)
	 * @see xap.features.EntityFeature#doCreate()
	 */
	protected void doCreate() throws Exception {
		super.doCreate();
		
		animationResource = (Animation) Resources.get(animation);
		shadowAnimationResource = (Animation) Resources.get(shadowAnimation);
	}
	
	/* (non-Javadoc)
	 * @see xap.features.EntityFeature#doDestroy()
	 */
	protected void doDestroy() {
		super.doDestroy();
		
		animationResource = null;
		shadowAnimationResource = null;
	}
	
	/* (non-Javadoc)
	 * @see com.shavenpuppy.jglib.Resource#register()
	 */
	public void register() {
		super.register();

		// There is no single-instance check here, so a later registration replaces an earlier one.
		orbFeature = this;
	}

	/* (non-Javadoc)
	 * @see com.shavenpuppy.jglib.Resource#deregister()
	 */
	public void deregister() {
		super.deregister();
		orbFeature = null;
	}
	
	/**
	 * Get instance
	 */
	public static OrbFeature getOrbFeature() throws Exception {
		// Needs a registered feature, because orbFeature is null otherwise; the feature is created
		// lazily on the first request.
		if (!orbFeature.isCreated()) {
			orbFeature.create();
		}
		return orbFeature;
	}


}
