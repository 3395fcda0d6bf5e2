package xap.features;

import com.shavenpuppy.jglib.Resource.Loader;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.Util;
import com.shavenpuppy.jglib.util.XMLUtil;
import com.shavenpuppy.jglib.vector.Vector3i;

import java.util.ArrayList;
import java.util.HashMap;

import org.lwjgl.util.Color;
import org.w3c.dom.Element;

import xap.Blob;
import xap.Bullet;
import xap.Entity;
import xap.Feature;
import xap.Game;
import xap.Gidrah;
import xap.Laser;
import xap.Nuke;
import xap.Orb;
import xap.Player;
import xap.Powerup;
import xap.Radar;
import xap.Rocket;
import xap.SmartBomb;

/**
 * The ultimate abstract class. Base class for all world entities. Managed.
 */

public abstract class EntityFeature extends Feature {

	public static final long serialVersionUID = 1;

	/** Maximum number of entity instances */
	public static final int MAX_ENTITIES = 1024;
	
	/** Maximum number of entity sprites */
	public static final int MAX_ENTITY_SPRITES = 20000;
	
	/** Map of all Entity features by name */
	private static final HashMap entityMap = new HashMap();
	
	/** List of all Entity features */
	private static final ArrayList entityList = new ArrayList();

	/** List of current entities */
	private static final ArrayList entities = new ArrayList(MAX_ENTITIES);

	/** Feature radius */
	private int radius, radiusSquared;

	/** Temporary vector */
	private static final Vector3i tempVector = new Vector3i();

	/** Temporary color */
	private static final Color radarColor = new Color();
	
	/** Temporary vector */
	private static final Vector3i radarPos = new Vector3i();

	/** Instance id counter */
	private transient int counter= 0;

	/**
	 * An instance of an Entity.
	 */
	public abstract class EntityInstance implements Entity {

		/** The entity's position */
		public final Vector3i position = new Vector3i();
	
		/** The entity's velocity */
		public final Vector3i velocity = new Vector3i();
		
		/** Identifier */
		private final int id;
		
		/** Index in our object list */
		private int index;

		/**
		 * Constructor
		 */
		protected EntityInstance() {
			// Ids count per feature, starting at 0 for each, and are not saved with it.
			id = counter++;
		}
	
		/**
		 * Spawn this entity.
		 */
		public abstract void spawn();
	
		/**
		 * @see xap.Entity#remove()
		 */
		public final void remove() {
			// An index of -1 marks an entity already removed, so repeat calls do nothing.
			if (index == -1) {
				return;
			}
			
			// The last entity fills the hole and takes its index, so list order is not kept.
			int n = entities.size() - 1;
			if (index != n) {
				EntityInstance replacement = (EntityInstance) entities.get(n);
				entities.set(index, replacement);
				replacement.index = index;
			}
			index = -1;
			entities.remove(n);
			
			doRemove();
		}

		/**
		 * Do remove!
		 */
		protected abstract void doRemove();
		
		/**
		 * @see xap.Entity#isTouching(xap.Entity)
		 */
		public boolean isTouching(Entity dest) {
			// A radius of 0 on either side turns collision off for the pair.
			if (getRadius() == 0 || dest.getRadius() == 0) {
				return false;
			}
			// tempVector is shared by every instance and by the static proximity methods.
			Vector3i.sub(dest.getPosition(), position, tempVector);
			// The test is strict: radii 3 and 2 at distance 5 do not touch, though
			// calculateProximity counts that case because it tests <= 0.
			if (tempVector.length() < getRadius() + dest.getRadius()) {
				return true;
			}
			return false;
		}	
	
		/**
		 * @see xap.Entity#getRadius()
		 */
		public int getRadius() {
			return radius;
		}
	
		/**
		 * @see xap.Entity#getRadiusSquared()
		 */
		public int getRadiusSquared() {
			return radiusSquared;
		}
	
		/**
		 * Set the entity's radius
		 */
		protected final void setRadius(int newRadius) {
			// The radius belongs to the feature, not the instance, so setting it changes every
			// instance of this feature.
			radius = newRadius;
			// Both values are fixed-point, so the square goes through FPMath.mul to stay in the
			// same scale.
			radiusSquared = FPMath.mul(radius, radius);
		}

		/**
		 * Simulate - up to the Entity features to handle this
		 */
		protected abstract void tick();

		/**
		 * @see xap.Entity#render()
		 */
		public void render() {
		}
	
		/**
		 * @see xap.Entity#getPosition(Vector3i)
		 */
		public final Vector3i getPosition(Vector3i dest) {
			if (dest == null) {
				dest = new Vector3i(position);
			} else {
				dest.set(position);
			}
			return dest;
		}
		
		/**
		 * @see xap.Entity#getPosition()
		 */
		public final Vector3i getPosition() {
			return position;
		}
	
		/**
		 * Set the position of this entity instance
		 */
		public final void setPosition(int x, int y, int z) {
			position.set(x, y, z);
		}
	
		/**
		 * Can we collide with other things?
		 */
		public abstract boolean canCollide();
	
		/**
		 * Default collision behaviour
		 */
		public void inCollisionWithBlob(Blob blob) {
		}
	
		/**
		 * Default collision behaviour
		 */
		public void inCollisionWithBullet(Bullet bullet) {
		}
	
		/**
		 * Default collision behaviour
		 */
		public void inCollisionWithLaser(Laser laser) {
		}
	
		/**
		 * Default collision behaviour
		 */
		public void inCollisionWithGidrah(Gidrah gidrah) {
		}
	
		/**
		 * Default collision behaviour
		 */
		public void inCollisionWithPlayer(Player player) {
		}
	
		/**
		 * Default collision behaviour
		 */
		public void inCollisionWithSmartBomb(SmartBomb smartBomb) {
		}
	
		/**
		 * Default collision behaviour
		 */
		public void inCollisionWithPowerup(Powerup powerup) {
		}
	
		/**
		 * Default collision behaviour
		 */
		public void inCollisionWithRocket(Rocket rocket) {
		}
	
		/**
		 * Default collision behaviour
		 */
		public void inCollisionWithOrb(Orb orb) {
		}
	
		/**
		 * Default collision behaviour
		 */
		public void inCollisionWithNuke(Nuke nuke) {
		}
		
		/**
		 * @see java.lang.Object#toString()
		 */
		public String toString() {
			return EntityFeature.this.getName() + " " + id;
		}

		/* (non-Javadoc)
		 * @see xap.Entity#getVelocity()
		 */
		public final Vector3i getVelocity(Vector3i dest) {
			if (dest == null) {
				dest = new Vector3i(velocity);
			} else {
				dest.set(velocity);
			}
			return dest;
		}
		
		/* (non-Javadoc)
		 * @see xap.Entity#getVelocity()
		 */
		public final Vector3i getVelocity() {
			return velocity;
		}
		
		/* (non-Javadoc)
		 * @see xap.Entity#setVelocity(int, int, int)
		 */
		public final void setVelocity(int x, int y, int z) {
			velocity.set(x, y, z);
		}
		
		/**
		 * Pick a random location in the playfield
		 * @param dest
		 */
		public final void randomLocation(Vector3i dest) {
			// x and y are 128 plus Util.random(0, 768) whole units, then turned into fixed point,
			// and z is always 0.
			dest.set(FPMath.fpValue(Util.random(0, 768) + 128), FPMath.fpValue(Util.random(0, 768) + 128), 0);
		}

		/**
		 * Pick a random location on a circle around a target
		 * @param target
		 * @param radius
		 * @param dest
		 */
		public final void randomLocation(Vector3i target, float radius, Vector3i dest) {
			// radius is in whole units; the offsets are converted to fixed point and z is always
			// 0.
			double angle = Math.random() * 2.0 * Math.PI;
			float dx = (float) (Math.cos(angle) * radius);
			float dy = (float) (Math.sin(angle) * radius);

			dest.set(target.getX() + FPMath.fpValue(dx), target.getY() + FPMath.fpValue(dy), 0);
		}
	}
	
	/**
	 * Constructor for EntityFeature.
	 * @param name
	 */
	public EntityFeature(String name) {
		super(name);
	}

 	/**
	 * @see xap.Feature#load(org.w3c.dom.Element, com.shavenpuppy.jglib.Resource.Loader)
	 */
	public void load(Element element, Loader loader) throws Exception {
		super.load(element, loader);
		// -1 stands for a missing attribute, so an explicit -1 is rejected as well.
		radius = XMLUtil.getInt(element, "radius", -1);
		if (radius == -1) {
			throw new Exception("Entity " + getName() + " has no radius specified.");
		}
		// The file gives whole units, and the radius is stored in fixed point.
		radius = FPMath.fpValue(radius);
		radiusSquared = FPMath.mul(radius, radius);
	}
	
	/**
	 * @see xap.Feature#register()
	 */
	public void register() {
		super.register();
		entityMap.put(name, this);
		entityList.add(this);
	}
	
	/**
	 * @see com.shavenpuppy.jglib.Resource#deregister()
	 */
	public void deregister() {
		super.deregister();
		entityMap.remove(name);
		entityList.remove(this);
	}
	
	/**
	 * Get the EntityFeature for a given entity type
	 * @param name
	 * @return a EntityFeature
	 */
	public static EntityFeature getEntity(String name) {
		return (EntityFeature) entityMap.get(name);
	}
	
	/**
	 * Spawn an EntityInstance using the subclass's doSpawn method, add it to the
	 * list of current entities and spawn it.
	 * @return a EntityInstance, or null
	 */
	public final Entity spawn() {
		// When doSpawn() returns null, nothing is listed or spawned and null is returned.
		EntityInstance ret = doSpawn();
		
		if (ret != null) {
			// The entity is listed before spawn(), so it already has a valid index if it removes
			// itself there.
			ret.index = entities.size();
			entities.add(ret);
			ret.spawn();
		}
		
		return ret;
	}

	/**
	 * Create a new instance in the subclass. May return null.
	 */
	protected abstract EntityInstance doSpawn();

	/**
	 * Tick all entities and handle collisions between them.
	 */
	public static void tickAllEntities() {
		// i advances only if the entity is still listed. A removal swaps the last entity into slot
		// i, which then gets its tick.
		int i = 0;
		while (i < entities.size()) {
			EntityInstance entity = (EntityInstance) entities.get(i);

			entity.tick();
			if (entity.index != -1) {
				i++;
			}
		}
		
		int j = 0;
		while (j < entities.size()) {
			EntityInstance src = (EntityInstance) entities.get(j);
			// Check each pair once, never an entity against itself
			int k = j + 1;
			while (k < entities.size()) {
				EntityInstance dest = (EntityInstance) entities.get(k);
				// Each touching pair is reported both ways, src first.
				if (src.canCollide() && dest.canCollide() && src.isTouching(dest)) {
					src.inCollisionWith(dest);
					dest.inCollisionWith(src);
				}
				// A removed dest has been replaced by the last entity, which is checked before k
				// moves on.
				if (dest.index != -1) {
					k++;
				}
			}
			if (src.index != -1) {
				j++;
			}
		}
	}
	
	/**
	 * Get a copy of the entity list
	 */
	public static void getAllEntities(ArrayList dest) {
		dest.clear();
		// This is a shallow copy: later changes to the live list leave dest alone, but the
		// entities themselves are shared.
		dest.addAll(entities);
	}

	/**
	 * Calculate proximity of all entities to the {x, y, r} given
	 * @param x world x
	 * @param y world y
	 * @param r radius to check
	 * @param dest where to put it
	 */
	public static void calculateProximity(int x, int y, int r, ArrayList dest) {
		dest.clear();

		int n = entities.size();
		for (int i = 0; i < n; i ++) {
			EntityInstance ent = (EntityInstance) entities.get(i);
			if (ent.canCollide()) {
				tempVector.set(ent.position);
				tempVector.translate(-x, -y, 0);
				// This is the gap between the search circle's edge and the entity's edge, and zero
				// or less means they overlap or touch. Only collidable entities count.
				int dist = tempVector.length() - r - ent.getRadius();
				if (dist <= 0) {
					dest.add(ent);
				}
			}
		}
	}

	/**
	 * Calculate proximity of all entities to the {x, y, r} given
	 * @param x world x
	 * @param y world y
	 * @param r radius to check
	 * @param dest where to put it
	 */
	public static void calculateProximityAll(int x, int y, int r, ArrayList dest) {
		dest.clear();

		int n = entities.size();
		for (int i = 0; i < n; i ++) {
			EntityInstance ent = (EntityInstance) entities.get(i);
			tempVector.set(ent.position);
			tempVector.translate(-x, -y, 0);
			// Same gap test as calculateProximity, but entities that cannot collide are included.
			int dist = tempVector.length() - r - ent.getRadius();
			if (dist <= 0) {
				dest.add(ent);
			}
		}
	}

	/**
	 * Render all entities.
	 */
	public static void renderEntities() {
		int n = entities.size();
		for (int i = 0; i < n; i ++) {
			EntityInstance entity = (EntityInstance) entities.get(i);
			entity.render();
		}
	}
	
	/**
	 * Remove all entities when leaving a game.
	 */
	private static void removeAllEntities() {
		int n = entities.size();
		int i = n;
		// Walking backwards means each remove() takes the last entry, so no swaps occur.
		while (--i >= 0) {
			EntityInstance entity = (EntityInstance) entities.get(i);
			entity.remove();
		}
	}
	
	static {
		// The listener is hooked up only if the game is running when this class is first loaded.
		// It clears entities at game end and at each intermission.
		if (Game.isRunning()) {
			GameModeFeature.addGameEventListener(
				new Feature() {
					public void onEndGame() throws Exception {
						super.onEndGame();
						removeAllEntities();
					}
					
					public void onIntermission() throws Exception {
						super.onIntermission();
						removeAllEntities();
					}
				}
			);
		}
	}
	
	/**
	 * Add blips to the Radar
	 */
	public static void updateRadar(Radar radar) {
		int n = entities.size();
		for (int i = 0; i < n; i ++) {
			EntityInstance entity = (EntityInstance) entities.get(i);
			// The same color and position objects are refilled for every entity and passed to the
			// radar.
			float size = entity.getRadarBlip(radarColor, radarPos);
			radar.addBlip(size, radarColor, radarPos);
		}
	}
}
