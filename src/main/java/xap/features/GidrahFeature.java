package xap.features;

import com.shavenpuppy.jglib.Resource.Loader;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.util.XMLUtil;
import com.shavenpuppy.jglib.vector.Vector3i;

import org.lwjgl.util.Color;
import org.w3c.dom.Element;

import xap.Blob;
import xap.Bullet;
import xap.Emitter;
import xap.Entity;
import xap.Game;
import xap.Gidrah;
import xap.Laser;
import xap.Nuke;
import xap.Orb;
import xap.Player;
import xap.Rocket;
import xap.SmartBomb;

/**
 * The base of every enemy. A gidrah is spawned, beams in (resIn) or hatches at once, lives until
 * its wounds reach its hit points, then dies with its score and an explosion.
 */
public abstract class GidrahFeature extends LivingEntityFeature {

	public static final long serialVersionUID = 1L;

	/** Number of gidrahs in play (beaming in, alive or dying) */
	private static int numGidrahs;

	/** Number of hatched, living gidrahs */
	private static int numActiveGidrahs;

	private int hitPoints;
	private int points;
	private int accuracy;
	private boolean cloud;
	private String beamInEmitter;
	private String explosionEmitter;
	private String ricochetEmitter;
	private String bullet;

	protected transient EmitterFeature beamInEmitterFeature;
	private transient EmitterFeature explosionFeature;
	protected transient EmitterFeature ricochetFeature;
	protected transient EntityFeature bulletFeature;

	/**
	 * A gidrah instance
	 */
	public abstract class GidrahInstance extends LivingEntityFeature.LivingEntityInstance implements Gidrah, Gidrah.Collider {

		/** Damage taken */
		private int wounds;

		/** Beam-in emitter, while beaming in */
		private Emitter beamInEmitterInstance;

		/** Whether we've started beaming in */
		private boolean resingIn;

		/** Whether we're counted in numActiveGidrahs */
		private boolean active;

		/**
		 * Constructor
		 */
		protected GidrahInstance() {
			super();
		}

		/**
		 * @see xap.Entity#spawn()
		 */
		public final void spawn() {
			setWounds(0);
			numGidrahs ++;
		}

		/**
		 * @see xap.Gidrah#resIn()
		 */
		public final void resIn() {
			resingIn = true;
			doResIn();
			beamInEmitterInstance = beamInEmitterFeature.spawn(position.getX(), position.getY(), position.getZ(), 0, 0, 0);
		}

		/**
		 * Choose where to appear (and, for some, make the sprites)
		 */
		protected abstract void doResIn();

		/**
		 * @see xap.features.LivingEntityFeature.LivingEntityInstance#doSpawnTick()
		 */
		protected final void doSpawnTick() {
			// A gidrah spawned and left alone (e.g. a split product) beams in where it was put.
			if (!resingIn) {
				resIn();
			}
			doGidrahSpawnTick();
			// Hatches once the beam-in effect has ended
			if (!beamInEmitterInstance.isActive()) {
				beamInEmitterInstance = null;
				hatch();
			}
		}

		/**
		 * Per tick while beaming in
		 */
		protected void doGidrahSpawnTick() {
		}

		/**
		 * @see xap.features.LivingEntityFeature.LivingEntityInstance#onBirth()
		 */
		protected final void onBirth() {
			active = true;
			numActiveGidrahs ++;
			onGidrahBirth();
		}

		/**
		 * Called when the gidrah hatches
		 */
		protected void onGidrahBirth() {
		}

		/**
		 * @see xap.features.LivingEntityFeature.LivingEntityInstance#doAliveTick()
		 */
		protected final void doAliveTick() {
			doGidrahTick();
		}

		/**
		 * Per tick while alive
		 */
		protected abstract void doGidrahTick();

		/**
		 * Death: explosion and score. Subclasses call this first; position and velocity are kept.
		 */
		protected void onDeath() {
			deactivate();
			if (explosionFeature != null) {
				explosionFeature.spawn(position.getX(), position.getY(), position.getZ(), velocity.getX(), velocity.getY(), 0);
			}
			Game.getGameMode().addScore(points);
			removeSprites();
		}

		/**
		 * @see xap.features.LivingEntityFeature.LivingEntityInstance#doDyingTick()
		 */
		protected final void doDyingTick() {
			remove();
		}

		/**
		 * @see xap.features.LivingEntityFeature.LivingEntityInstance#onResOut()
		 */
		protected final void onResOut() {
			deactivate();
			removeSprites();
		}

		/**
		 * @see xap.features.LivingEntityFeature.LivingEntityInstance#doResOut()
		 */
		protected final void doResOut() {
			remove();
		}

		/**
		 * @see xap.features.EntityFeature.EntityInstance#doRemove()
		 */
		protected final void doRemove() {
			deactivate();
			removeSprites();
			doGidrahRemove();
			if (beamInEmitterInstance != null) {
				beamInEmitterInstance.remove();
				beamInEmitterInstance = null;
			}
			numGidrahs --;
		}

		/**
		 * No longer counted as active
		 */
		private void deactivate() {
			if (active) {
				active = false;
				numActiveGidrahs --;
			}
		}

		/**
		 * Extra removal work in subclasses
		 */
		protected void doGidrahRemove() {
		}

		/**
		 * Remove all sprites; may be called more than once
		 */
		protected abstract void removeSprites();

		/**
		 * Show that we've been hit
		 */
		protected abstract void indicateDamage();

		/**
		 * @see xap.Gidrah#damage(int, int, int)
		 */
		public void damage(int points, int x, int y) {
			if (!isAlive()) {
				return;
			}
			makeRicochetSound(x, y);
			setWounds(wounds + points);
			if (wounds >= hitPoints) {
				kill();
			} else {
				indicateDamage();
			}
		}

		/**
		 * Ricochet effect where we were hit
		 */
		protected void makeRicochetSound(int x, int y) {
			if (ricochetFeature != null) {
				ricochetFeature.spawn(x, y, 0, velocity.getX(), velocity.getY(), 0);
			}
		}

		/**
		 * @see xap.Gidrah#getHitPoints()
		 */
		public final int getHitPoints() {
			return hitPoints;
		}

		/**
		 * @see xap.Gidrah#getWounds()
		 */
		public final int getWounds() {
			return wounds;
		}

		/**
		 * Set the damage taken
		 */
		protected void setWounds(int newWounds) {
			wounds = newWounds;
		}

		/**
		 * Fire a bullet at the player
		 */
		protected void fire() {
			if (bulletFeature == null) {
				return;
			}
			Bullet b = (Bullet) bulletFeature.spawn();
			if (b != null) {
				b.fireAt(this, Game.getPlayer().getLastKnownPosition(), accuracy);
			}
		}

		/**
		 * @see xap.Entity#inCollisionWith(xap.Entity)
		 */
		public void inCollisionWith(Entity dest) {
			dest.inCollisionWithGidrah(this);
		}

		/**
		 * @see xap.Entity#inCollisionWithLaser(xap.Laser)
		 */
		public void inCollisionWithLaser(Laser laser) {
			Game.getGameMode().handleCollision(this, laser);
		}

		/**
		 * @see xap.Entity#inCollisionWithPlayer(xap.Player)
		 */
		public void inCollisionWithPlayer(Player player) {
			Game.getGameMode().handleCollision(this, player);
		}

		/**
		 * @see xap.Entity#inCollisionWithSmartBomb(xap.SmartBomb)
		 */
		public void inCollisionWithSmartBomb(SmartBomb smartBomb) {
			damage(smartBomb.getDamage(), position.getX(), position.getY());
		}

		/**
		 * @see xap.Entity#inCollisionWithNuke(xap.Nuke)
		 */
		public void inCollisionWithNuke(Nuke nuke) {
			kill();
		}

		/**
		 * @see xap.Entity#inCollisionWithRocket(xap.Rocket)
		 */
		public void inCollisionWithRocket(Rocket rocket) {
			damage(hitPoints, position.getX(), position.getY());
		}

		/**
		 * @see xap.Entity#inCollisionWithOrb(xap.Orb)
		 */
		public void inCollisionWithOrb(Orb orb) {
			damage(hitPoints, position.getX(), position.getY());
		}

		/**
		 * @see xap.Entity#inCollisionWithBlob(xap.Blob)
		 */
		public void inCollisionWithBlob(Blob blob) {
		}

		/**
		 * @see xap.Entity#getRadarBlip(org.lwjgl.util.Color, com.shavenpuppy.jglib.vector.Vector3i)
		 */
		public float getRadarBlip(Color color, Vector3i pos) {
			color.set((byte) 255, (byte) 0, (byte) 0);
			pos.set(position);
			return 1.0f;
		}
	}

	/**
	 * Constructor
	 */
	public GidrahFeature(String name) {
		super(name);
	}

	/**
	 * XML (besides radius): hitpoints (R, int), points (D 0, score for a kill), beaminemitter (R,
	 * EmitterFeature with a duration), explosionemitter and ricochetemitter (D none,
	 * EmitterFeature), bullet (D none, EntityFeature whose instances are Bullets), accuracy (D 100),
	 * cloud (D true, may be created by clouds).
	 */
	public void load(Element element, Loader loader) throws Exception {
		super.load(element, loader);
		hitPoints = XMLUtil.getInt(element, "hitpoints");
		points = XMLUtil.getInt(element, "points", 0);
		beamInEmitter = XMLUtil.getString(element, "beaminemitter");
		explosionEmitter = XMLUtil.getString(element, "explosionemitter", null);
		ricochetEmitter = XMLUtil.getString(element, "ricochetemitter", null);
		bullet = XMLUtil.getString(element, "bullet", null);
		accuracy = XMLUtil.getInt(element, "accuracy", 100);
		cloud = XMLUtil.getBoolean(element, "cloud", true);
	}

	/**
	 * @see xap.Feature#doCreate()
	 */
	protected void doCreate() throws Exception {
		super.doCreate();
		beamInEmitterFeature = (EmitterFeature) Resources.get(beamInEmitter);
		explosionFeature = explosionEmitter == null ? null : (EmitterFeature) Resources.get(explosionEmitter);
		ricochetFeature = ricochetEmitter == null ? null : (EmitterFeature) Resources.get(ricochetEmitter);
		bulletFeature = bullet == null ? null : (EntityFeature) Resources.get(bullet);
	}

	/**
	 * @see xap.Feature#doDestroy()
	 */
	protected void doDestroy() {
		super.doDestroy();
		beamInEmitterFeature = null;
		explosionFeature = null;
		ricochetFeature = null;
		bulletFeature = null;
	}

	/**
	 * @return whether a cloud may create this gidrah
	 */
	public final boolean canBeCreatedByCloud() {
		return cloud;
	}

	/**
	 * @return the number of gidrahs in play, including those beaming in
	 */
	public static int getNumGidrahs() {
		return numGidrahs;
	}

	/**
	 * @return the number of hatched, living gidrahs
	 */
	public static int getNumActiveGidrahs() {
		return numActiveGidrahs;
	}
}
