package xap.features;

import com.shavenpuppy.jglib.Resource.Loader;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.sprites.Animation;
import com.shavenpuppy.jglib.sprites.Sprite;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.XMLUtil;
import com.shavenpuppy.jglib.vector.Vector3i;

import java.util.ArrayList;

import org.lwjgl.util.Color;
import org.w3c.dom.Element;

import xap.BattleZone;
import xap.Bindings;
import xap.Blob;
import xap.Bullet;
import xap.Entity;
import xap.Game;
import xap.Gidrah;
import xap.Laser;
import xap.Player;
import xap.ProximityCounter;
import xap.Rocket;
import xap.ThrusterEmitter;
import xap.emitters.ThrusterEmitterFeature;
import xap.features.full.OrbFeature;
import xap.gui.Interface;
import xap.modes.standard.StandardScore;

/**
 * The player's ship. There is one PlayerFeature; it hears the game events itself and spawns a new
 * ship for every level and every life. Lives, smart bombs, rockets, orbs and the gun powerups
 * belong to the game and so are kept here; shields and the timed powerups belong to the ship.
 */
public class PlayerFeature extends LivingEntityFeature implements Player.Initializer {

	/** SVUID */
	public static final long serialVersionUID = 1L;

	/** The registered player feature */
	private static PlayerFeature feature;

	/** Threat counter for auto shields and auto smart bombs */
	private static final ProximityCounter proximity = new ProximityCounter();

	/** Resource names */
	private String animation, shadowAnimation, shieldAnimation, laser, poweredLaser;
	private String thrusterEmitter, beamInEmitter, explosionEmitter, ricochetEmitter;

	/** Top speed (fixed point, per tick) */
	private int maxSpeed;

	/** Ticks per shield unit used while up, and regained while down */
	private int shieldDrain, shieldRecharge;

	/** Ticks the explosion plays before the next ship beams in */
	private int deathDuration;

	/** Most spinning orbs at once */
	private int maxOrbs;

	/** Points given instead of a blob when there are too many */
	private int blobBonus;

	/** Resolved resources */
	private transient Animation animationResource, shadowAnimationResource, shieldAnimationResource;
	private transient LaserFeature laserFeature, poweredLaserFeature;
	private transient ThrusterEmitterFeature thrusterFeature;
	private transient EmitterFeature beamInFeature, explosionFeature, ricochetFeature;

	/** The game's state */
	private transient int lives, smartBombs, rockets, orbs;
	private transient boolean laserPowered, autofire, levelOver;
	private transient ArrayList<Entity> orbList = new ArrayList<Entity>();

	/** The current ship */
	private transient PlayerInstance player;

	/**
	 * The ship
	 */
	private final class PlayerInstance extends LivingEntityInstance implements Player.Collider {

		private final Vector3i beamInTarget = new Vector3i(BattleZone.FPWIDTH >> 1, BattleZone.FPHEIGHT >> 1, 0);
		private final Vector3i target = new Vector3i();
		private final Vector3i lastKnownPosition = new Vector3i();
		private final Vector3i thrust = new Vector3i();
		private Sprite sprite, shadowSprite, shieldSprite;
		private ThrusterEmitter thruster;
		private int shields, maxShields, shieldTick, invulnerableTick, invisibleTick, fireTick, tick;
		private boolean shieldUp, thrusting, firing, wasFiring, armed, bombDown, swamped;

		/**
		 * @see xap.Entity#spawn()
		 */
		public void spawn() {
			position.set(beamInTarget);
			lastKnownPosition.set(position);
		}

		/**
		 * Waits for the Shoot button (pressed after being released) to beam in at the target.
		 */
		protected void doSpawnTick() {
			clamp(beamInTarget);
			position.set(beamInTarget);
			lastKnownPosition.set(position);
			boolean shoot = Bindings.isShootDown();
			if (shoot && armed && !levelOver) {
				beamInFeature.spawn(position.getX(), position.getY(), 0, 0, 0, 0);
				hatch();
			}
			armed = !shoot;
		}

		/**
		 * Beamed in: the ship appears with full shields and its orbs, and play resumes.
		 */
		protected void onBirth() {
			sprite = Game.allocateSprite(this);
			sprite.setAnimation(animationResource);
			shadowSprite = Game.allocateSprite(this);
			shadowSprite.setAnimation(shadowAnimationResource);
			shadowSprite.setLayer(-1);
			shieldSprite = Game.allocateSprite(this);
			shieldSprite.setAnimation(shieldAnimationResource);
			shieldSprite.setLayer(1);
			shieldSprite.setVisible(false);
			thruster = (ThrusterEmitter) thrusterFeature.spawn(position.getX(), position.getY(), 0, 0, 0, 0);
			maxShields = shields = Game.getGameMode().getInitialShields();
			orbList.clear();
			for (int i = 0; i < orbs; i ++) {
				spawnOrb();
			}
			try {
				Game.getGameMode().doPlayerSpawn();
			} catch (Exception e) {
				Game.handleException(e);
			}
		}

		/**
		 * Flies, works the shields and the smart bombs, and moves the sprites.
		 */
		protected void doAliveTick() {
			int tpf = Game.getOptions().getTicksPerFrame();
			tick += tpf;
			Vector3i.add(position, velocity, position);
			clamp(position);
			if (invisibleTick > 0) {
				invisibleTick -= tpf;
			} else {
				lastKnownPosition.set(position);
			}
			if (invulnerableTick > 0) {
				invulnerableTick -= tpf;
			}

			// Shields: held down with the binding, or raised by threats nearby when auto shields are on
			boolean wanted = !levelOver && Bindings.isShieldsDown() && !Interface.isConsoleVisible();
			if (!wanted && !levelOver && Game.getGameMode().isUsingAutoShield()) {
				wanted = countThreats(FPMath.fpValue(AUTOSHIELDS)) > 0;
			}
			setShields(wanted);
			tickShields(tpf);

			// Smart bombs: one a press, or one each time auto smart bombs find the ship swamped
			boolean bomb = !levelOver && Bindings.isSmartbombDown() && !Interface.isConsoleVisible();
			if (bomb && !bombDown) {
				fireSmartBomb();
			}
			bombDown = bomb;
			boolean nowSwamped = !levelOver && smartBombs > 0 && Game.getGameMode().isUsingAutoSmartbomb()
				&& countThreats(SmartBombFeature.getSmartBombRadius()) >= AUTOSMARTBOMBS;
			if (nowSwamped && !swamped) {
				fireSmartBomb();
			}
			swamped = nowSwamped;

			// Laser trigger history, see fireLaser
			wasFiring = firing;
			firing = false;
			fireTick -= tpf;

			int x = FPMath.intValue(position.getX()), y = FPMath.intValue(position.getY());
			sprite.setLocation(x, y, 0);
			shadowSprite.setLocation(x, y, 0);
			shieldSprite.setLocation(x, y, 0);
			shieldSprite.setVisible(shieldUp);
			sprite.setAlpha(invisibleTick > 0 ? 64 : 255);
			sprite.setFlash(invulnerableTick > 0 && (tick & 4) != 0);
			thruster.setPosition(position.getX(), position.getY(), 0);
			thruster.setThrustOn(thrusting);
		}

		/**
		 * Explodes, loses a life and the powerups, and pauses play.
		 */
		protected void onDeath() {
			explosionFeature.spawn(position.getX(), position.getY(), 0, 0, 0, 0);
			removeGraphics();
			shieldUp = false;
			lives --;
			tick = 0;
			powerdownLaser();
			powerdownAutofire();
			powerdownShield();
			for (int i = 0; i < orbList.size(); i ++) {
				orbList.get(i).remove();
			}
			orbList.clear();
			orbs = 0;
			try {
				Game.getGameMode().doPlayerDeath();
			} catch (Exception e) {
				Game.handleException(e);
			}
		}

		/**
		 * After the explosion: the next ship, or game over when no lives remain.
		 */
		protected void doDyingTick() {
			tick += Game.getOptions().getTicksPerFrame();
			if (tick > deathDuration) {
				remove();
				if (lives > 0) {
					PlayerInstance next = (PlayerInstance) PlayerFeature.this.spawn();
					next.beamInTarget.set(beamInTarget);
					player = next;
				} else {
					Game.gameOver();
				}
			}
		}

		protected void onResOut() {
		}

		protected void doResOut() {
			remove();
		}

		protected void doRemove() {
			removeGraphics();
		}

		private void removeGraphics() {
			if (sprite != null) {
				sprite.deallocate();
				shadowSprite.deallocate();
				shieldSprite.deallocate();
				sprite = shadowSprite = shieldSprite = null;
				thruster.remove();
			}
		}

		private int countThreats(int radius) {
			proximity.reset();
			proximity.calculate(position.getX(), position.getY(), radius);
			return proximity.bullets + proximity.gidrahs;
		}

		private void tickShields(int tpf) {
			shieldTick += tpf;
			if (shieldUp && shieldTick >= shieldDrain) {
				shieldTick = 0;
				useShields(1);
			} else if (!shieldUp && shields < maxShields && shieldTick >= shieldRecharge) {
				shieldTick = 0;
				shields ++;
			}
		}

		private void spawnOrb() {
			try {
				Entity orb = OrbFeature.getOrbFeature().spawn();
				orb.setPosition(position.getX(), position.getY(), 0);
				orbList.add(orb);
			} catch (Exception e) {
				Game.handleException(e);
			}
		}

		public void inCollisionWith(Entity dest) {
			dest.inCollisionWithPlayer(this);
		}

		public void inCollisionWithGidrah(Gidrah gidrah) {
			Game.getGameMode().handleCollision(this, gidrah);
		}

		public void inCollisionWithBullet(Bullet bullet) {
			Game.getGameMode().handleCollision(this, bullet);
		}

		public float getRadarBlip(Color color, Vector3i pos) {
			return 0.0f;
		}

		public Vector3i getLastKnownPosition() {
			return lastKnownPosition;
		}

		public void setBeamInTarget(int x, int y) {
			beamInTarget.set(x, y, 0);
		}

		public Vector3i getBeamInTarget() {
			return beamInTarget;
		}

		public void setTarget(int x, int y) {
			target.set(x, y, 0);
		}

		public void accelerate(int x, int y) {
			push(x, y, Bindings.getAcceleration());
			thrusting = true;
			thruster.setAngle(FPMath.fpYaklyDegrees(Math.atan2(-thrust.getY(), -thrust.getX())));
		}

		public void accelerate(int x, int y, float speed) {
			push(x, y, FPMath.fpValue(speed));
		}

		/**
		 * Adds amount of speed toward (x, y), up to the top speed
		 */
		private void push(int x, int y, int amount) {
			thrust.set(x - position.getX(), y - position.getY(), 0);
			if (thrust.getX() == 0 && thrust.getY() == 0) {
				return;
			}
			int shift = Game.getOptions().getSpeedShift();
			thrust.normalize();
			thrust.scale(amount << shift);
			Vector3i.add(velocity, thrust, velocity);
			int max = maxSpeed << shift;
			if (velocity.lengthSquared() > FPMath.mul(max, max)) {
				velocity.normalize();
				velocity.scale(max);
			}
		}

		public void decelerate() {
			thrusting = false;
			int length = velocity.length();
			int dec = Bindings.getDeceleration() << Game.getOptions().getSpeedShift();
			if (length <= dec) {
				velocity.set(0, 0, 0);
			} else {
				velocity.scale(FPMath.div(length - dec, length));
			}
		}

		public boolean isMoving() {
			return velocity.getX() != 0 || velocity.getY() != 0;
		}

		/**
		 * Raises or lowers the shields; they will not go up when empty.
		 */
		public void setShields(boolean on) {
			on = on && shields > 0;
			if (on != shieldUp) {
				shieldTick = 0;
			}
			shieldUp = on;
		}

		/**
		 * Fires at aim; called every tick the Shoot button is down. Without autofire only a new press
		 * fires, with it a shot goes every autofire delay.
		 */
		public void fireLaser(Vector3i aim) {
			if (autofire ? fireTick <= 0 : !wasFiring) {
				LaserFeature lf = laserPowered ? poweredLaserFeature : laserFeature;
				Laser l = (Laser) lf.spawn();
				if (l != null) {
					l.fireAt(position, aim);
					if (Game.getGameMode().getScore() instanceof StandardScore) {
						((StandardScore) Game.getGameMode().getScore()).incShots();
					}
				}
				fireTick = lf.getAutofireDelay();
			}
			firing = true;
		}

		public void fireSmartBomb() {
			if (smartBombs > 0 && isAlive()) {
				smartBombs --;
				try {
					SmartBombFeature.fire();
				} catch (Exception e) {
					Game.handleException(e);
				}
			}
		}

		public void awardBonus(int bonus) {
			Game.getGameMode().addScore(bonus);
		}

		public void addLives(int n) {
			lives += n;
		}

		public void addSmartBombs(int n) {
			smartBombs += n;
		}

		public void addHomingRockets(int n) {
			rockets += n;
		}

		public boolean addSpinningOrb() {
			if (orbs >= maxOrbs) {
				return false;
			}
			orbs ++;
			if (isAlive()) {
				spawnOrb();
			}
			return true;
		}

		public void removeSpinningOrb() {
			orbs --;
		}

		public void tooManyBlobs() {
			awardBonus(blobBonus);
		}

		public boolean isShieldUp() {
			return shieldUp;
		}

		public boolean isShieldEmpty() {
			return shields == 0;
		}

		/**
		 * The level is over: the ship stops and the controls are off until the next level.
		 */
		public void endLevel() {
			levelOver = true;
			shieldUp = false;
			thrusting = false;
			velocity.set(0, 0, 0);
		}

		/**
		 * A bubble has captured attacker: a homing rocket is launched at it, if there is one.
		 */
		public void notifyAttack(Blob attacker) {
			if (rockets > 0 && isAlive()) {
				rockets --;
				try {
					((Rocket) RocketFeature.getRocketFeature().spawn()).fireAt(attacker);
				} catch (Exception e) {
					Game.handleException(e);
				}
			}
		}

		public void powerupLaser() {
			laserPowered = true;
		}

		public void powerupAutofire() {
			autofire = true;
		}

		public void powerupShield() {
			shields = maxShields;
		}

		public void powerdownLaser() {
			laserPowered = false;
		}

		public void powerdownAutofire() {
			autofire = false;
		}

		public void powerdownShield() {
			shields = 0;
			shieldUp = false;
		}

		public void invulnerable(int ticks) {
			invulnerableTick = ticks;
		}

		public void invisible(int ticks) {
			invisibleTick = ticks;
		}

		/**
		 * @return true if the ship has no gun powerups
		 */
		public boolean isPathetic() {
			return !laserPowered && !autofire;
		}

		public boolean isInvulnerable() {
			return invulnerableTick > 0;
		}

		public void useShields(int amount) {
			shields = Math.max(0, shields - amount);
			if (shields == 0) {
				shieldUp = false;
			}
		}

		public void spawnRicochet() {
			ricochetFeature.spawn(position.getX(), position.getY(), 0, 0, 0, 0);
		}
	}

	/**
	 * Keeps v inside the battle zone
	 */
	private static void clamp(Vector3i v) {
		v.set(Math.max(0, Math.min(BattleZone.FPWIDTH, v.getX())), Math.max(0, Math.min(BattleZone.FPHEIGHT, v.getY())), 0);
	}

	/**
	 * Constructor
	 */
	public PlayerFeature(String name) {
		super(name);
	}

	/**
	 * Attributes, besides radius: animation, shadowanimation, shieldanimation (Animation);
	 * laser, poweredlaser (LaserFeature); thrusteremitter (ThrusterEmitterFeature); beaminemitter,
	 * explosionemitter, ricochetemitter (EmitterFeature); maxspeed (float, units per tick);
	 * shielddrain, shieldrecharge (ticks per shield unit used while up / regained while down);
	 * deathduration (ticks); maxorbs; blobbonus (points when there are too many blobs). All required.
	 */
	public void load(Element element, Loader loader) throws Exception {
		super.load(element, loader);
		animation = XMLUtil.getString(element, "animation");
		shadowAnimation = XMLUtil.getString(element, "shadowanimation");
		shieldAnimation = XMLUtil.getString(element, "shieldanimation");
		laser = XMLUtil.getString(element, "laser");
		poweredLaser = XMLUtil.getString(element, "poweredlaser");
		thrusterEmitter = XMLUtil.getString(element, "thrusteremitter");
		beamInEmitter = XMLUtil.getString(element, "beaminemitter");
		explosionEmitter = XMLUtil.getString(element, "explosionemitter");
		ricochetEmitter = XMLUtil.getString(element, "ricochetemitter");
		maxSpeed = FPMath.fpValue(XMLUtil.getFloat(element, "maxspeed"));
		shieldDrain = XMLUtil.getInt(element, "shielddrain");
		shieldRecharge = XMLUtil.getInt(element, "shieldrecharge");
		deathDuration = XMLUtil.getInt(element, "deathduration");
		maxOrbs = XMLUtil.getInt(element, "maxorbs");
		blobBonus = XMLUtil.getInt(element, "blobbonus");
	}

	protected void doCreate() throws Exception {
		super.doCreate();
		animationResource = (Animation) Resources.get(animation);
		shadowAnimationResource = (Animation) Resources.get(shadowAnimation);
		shieldAnimationResource = (Animation) Resources.get(shieldAnimation);
		laserFeature = (LaserFeature) Resources.get(laser);
		poweredLaserFeature = (LaserFeature) Resources.get(poweredLaser);
		thrusterFeature = (ThrusterEmitterFeature) Resources.get(thrusterEmitter);
		beamInFeature = (EmitterFeature) Resources.get(beamInEmitter);
		explosionFeature = (EmitterFeature) Resources.get(explosionEmitter);
		ricochetFeature = (EmitterFeature) Resources.get(ricochetEmitter);
	}

	protected void doDestroy() {
		super.doDestroy();
		animationResource = shadowAnimationResource = shieldAnimationResource = null;
		laserFeature = poweredLaserFeature = null;
		thrusterFeature = null;
		beamInFeature = explosionFeature = ricochetFeature = null;
	}

	/**
	 * The player feature hears the game events itself; do not list it in a mode's features.
	 */
	public void register() {
		super.register();
		assert feature == null;
		feature = this;
		GameModeFeature.addGameEventListener(this);
	}

	public void deregister() {
		super.deregister();
		feature = null;
		GameModeFeature.removeGameEventListener(this);
	}

	protected EntityInstance doSpawn() {
		return new PlayerInstance();
	}

	/**
	 * @see xap.Player.Initializer#beginNewGame(int, int)
	 */
	public void beginNewGame(int lives, int smartBombs) {
		this.lives = lives;
		this.smartBombs = smartBombs;
		rockets = orbs = 0;
		laserPowered = autofire = false;
	}

	public void onNewGame() throws Exception {
		super.onNewGame();
		if (!isCreated()) {
			create();
		}
		Game.getGameMode().initialize(this);
	}

	/**
	 * Every level starts with a new ship beaming in
	 */
	public void onNewLevel() throws Exception {
		super.onNewLevel();
		levelOver = false;
		if (player != null) {
			player.remove();
		}
		player = (PlayerInstance) spawn();
	}

	public void onEndLevel() throws Exception {
		super.onEndLevel();
		player.endLevel();
	}

	/**
	 * @return the player
	 */
	public static Player getPlayer() {
		return feature.player;
	}

	/**
	 * Shows the lives, smart bombs and shields
	 */
	public static void displayStats(Player.StatsDisplay display) {
		display.setLives(feature.lives);
		display.setSmartBombs(feature.smartBombs);
		if (feature.player != null) {
			display.setShields(feature.player.shields, Math.max(1, feature.player.maxShields));
		}
	}
}
