/*
 * Drives a registered PlayerFeature and its Player through movement, laser fire, shields,
 * collisions, deaths, smart bombs, powerups, console commands and homing rockets. Results are read
 * back through the stats display and the list of game-mode calls. setUp writes static game state
 * by reflection, then registers the feature, fills its private tuning fields and starts a game
 * with two lives and one bomb. tearDown deregisters the feature and removes every entity. Time
 * passes only through tick, so each test sets exactly how many frames run.
 */
package xap.features;

import static org.junit.Assert.*;

import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.sprites.SpriteImage;
import com.shavenpuppy.jglib.sprites.StaticSpriteEngine;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.vector.Vector3i;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import net.puppygames.gamecommerce.shared.GameInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import xap.Bindings;
import xap.Blob;
import xap.Entity;
import xap.Game;
import xap.GameMode;
import xap.Gidrah;
import xap.LivingEntity;
import xap.MainDialog;
import xap.Options;
import xap.Player;
import xap.Rocket;
import xap.emitters.GenericEmitterFeature;
import xap.emitters.ThrusterEmitterFeature;
import xap.gui.ConsoleListener;
import xap.modes.standard.StandardGameModeFeature;
import xap.powerups.ExtraLifePowerupFeature;
import xap.powerups.LaserPowerupFeature;
import xap.powerups.ShieldPowerupFeature;

/**
 * The player's ship, without a display: the game mode is a recorder that leaves collisions to the
 * standard mode's rules, and sprites come from a bare sprite engine.
 */
public class PlayerFeatureTest {

	/**
	 * Names of the GameMode methods called on the proxy game mode, in call order; tests look for
	 * doPlayerDeath and doGameOver here.
	 */
	private final List<String> calls = new ArrayList<String>();
	/**
	 * A real standard mode that the proxy forwards handleCollision to, so collisions follow its
	 * rules while every other mode call is only recorded.
	 */
	private final StandardGameModeFeature rules = new StandardGameModeFeature("rules");
	private PlayerFeature feature;
	private Player player;
	/**
	 * Filled by readStats from the stats display callbacks.
	 */
	private int lives, bombs, shields;

	/**
	 * Writes a field by reflection, private or not; o is null for a static field. getDeclaredField
	 * only finds fields declared in c itself, so callers pass the declaring class, such as
	 * Resource.class or EmitterFeature.class.
	 */
	private static void set(Class<?> c, Object o, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	/** A stand-in for an interface; unanswered primitive results are false / 0 */
	@SuppressWarnings("unchecked")
	private static <T> T fake(Class<T> c, final InvocationHandler h) {
		// Every call on the proxy goes through h, and the result is adjusted below.
		return (T) Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] {c}, (p, m, a) -> {
			Object r = h.invoke(p, m, a);
			// Returning null from a primitive-typed method would fail on unboxing, so a null
			// answer becomes false for boolean results and the Integer 0 otherwise.
			return r != null || !m.getReturnType().isPrimitive() ? r : m.getReturnType() == boolean.class ? (Object) false : (Object) 0;
		});
	}

	@Before
	public void setUp() throws Exception {
		// Created before anything asks for sprites; the main dialog proxy hands each
		// allocateSprite request to this engine.
		final StaticSpriteEngine engine = new StaticSpriteEngine(false, 64, 1);
		engine.create();
		set(Game.class, null, "options", new Options());
		set(Game.class, null, "phase", 1);
		set(Game.class, null, "gameInfo", new GameInfo("t", "v", "a", 0L, false, "x", "y", "z"));
		set(Game.class, null, "mainDialog", fake(MainDialog.class, (p, m, a) -> m.getName().equals("allocateSprite") ? engine.allocate(a[0]) : null));
		set(Game.class, null, "gameMode", fake(GameMode.class, (p, m, a) -> {
			// Recorded before answering, so even calls that return null show up in calls.
			calls.add(m.getName());
			// getInitialShields answers 10, which is why a new ship in lostLifeBeamsInANewShip
			// reports 10 shields.
			return m.getName().equals("handleCollision") ? m.invoke(rules, a) : m.getName().equals("getInitialShields") ? (Object) 10 : null;
		}));
		set(Bindings.class, null, "acceleration", FPMath.ONE);
		set(Bindings.class, null, "deceleration", FPMath.ONE);
		feature = new PlayerFeature("player");
		feature.register();
		set(PlayerFeature.class, feature, "maxSpeed", FPMath.fpValue(4));
		set(PlayerFeature.class, feature, "shieldDrain", 1);
		set(PlayerFeature.class, feature, "shieldRecharge", 1);
		set(PlayerFeature.class, feature, "deathDuration", 2);
		set(PlayerFeature.class, feature, "thrusterFeature", emitter(new ThrusterEmitterFeature("thruster")));
		for (String name : new String[] {"beamInFeature", "explosionFeature", "ricochetFeature"}) {
			set(PlayerFeature.class, feature, name, emitter(new GenericEmitterFeature(name)));
		}
		// Two lives and one bomb: losing a life leaves 1, and one smart bomb leaves 0.
		newGame(2, 1);
	}

	/** An emitter without sub-emitters, as loading would leave it */
	private static EmitterFeature emitter(EmitterFeature e) throws Exception {
		set(EmitterFeature.class, e, "chain", new ArrayList<Object>());
		return e;
	}

	@After
	public void tearDown() {
		// Deregistering and removing every entity keeps ships and powerups from leaking into the
		// next test; the loop walks the filled list, not the engine's own collection.
		feature.deregister();
		ArrayList<Object> all = new ArrayList<Object>();
		EntityFeature.getAllEntities(all);
		for (Object e : all) {
			((Entity) e).remove();
		}
	}

	/**
	 * beginNewGame sets the life and bomb counts, onNewLevel puts a ship in play, and hatch moves
	 * it past spawning, which lostLifeBeamsInANewShip shows is where a new ship starts.
	 */
	private void newGame(int lives, int bombs) throws Exception {
		feature.beginNewGame(lives, bombs);
		feature.onNewLevel();
		player = PlayerFeature.getPlayer();
		player.hatch();
	}

	/**
	 * setShields also receives the maximum, which is ignored; only the current count is kept.
	 */
	private void readStats() {
		PlayerFeature.displayStats(new Player.StatsDisplay() {
			public void setLives(int n) { lives = n; }
			public void setSmartBombs(int n) { bombs = n; }
			public void setShields(int n, int max) { shields = n; }
		});
	}

	private void tick(int n) {
		for (int i = 0; i < n; i ++) {
			EntityFeature.tickAllEntities();
		}
	}

	@Test
	public void thrustMovesTheShipAndDecelerationStopsIt() {
		// pos is read again after the tick, so the test relies on getPosition returning the ship's
		// live vector.
		Vector3i pos = player.getPosition();
		int x = pos.getX();
		// Thrust toward a point one fixed-point unit to the right of the ship.
		player.accelerate(x + FPMath.ONE, pos.getY());
		tick(1);
		assertTrue(pos.getX() > x);
		// No tick comes between these calls, so decelerate must stop the ship at once.
		player.decelerate();
		assertFalse(player.isMoving());
	}

	@Test
	public void laserFiresOncePerPressUnlessAutofire() throws Exception {
		final int[] shots = {0};
		set(PlayerFeature.class, feature, "laserFeature", new LaserFeature("laser") {
			// Counts each shot and creates no laser entity.
			protected EntityInstance doSpawn() {
				shots[0] ++;
				return null;
			}
		});
		Vector3i aim = new Vector3i();
		// Three calls separated by one tick and then two ticks must produce only two shots, so one
		// of the calls fires nothing.
		player.fireLaser(aim);
		tick(1);
		player.fireLaser(aim);
		tick(2);
		player.fireLaser(aim);
		assertEquals(2, shots[0]);
		// After the autofire powerup and one tick, a fourth call fires too, giving 3.
		player.powerupAutofire();
		tick(1);
		player.fireLaser(aim);
		assertEquals(3, shots[0]);
	}

	@Test
	public void shieldsDrainRefuseWhenEmptyAndRecharge() {
		// Every other gidrah query answers null, false or 0.
		Gidrah gidrah = fake(Gidrah.class, (p, m, a) -> m.getName().equals("getHitPoints") ? (Object) 6 : null);
		// Starting from the ten shields the proxy mode reports, one hit from this six-hit-point
		// gidrah keeps the shield up and a second hit takes it down without killing the ship.
		player.setShields(true);
		player.inCollisionWithGidrah(gidrah);
		assertTrue(player.isShieldUp());
		player.inCollisionWithGidrah(gidrah);
		assertFalse(player.isShieldUp());
		assertTrue(player.isAlive());
		// Raising empty shields is refused.
		player.setShields(true);
		assertFalse(player.isShieldUp());
		assertTrue(player.isShieldEmpty());
		// One tick with shieldRecharge 1 is enough to make the shields non-empty again.
		tick(1);
		assertFalse(player.isShieldEmpty());
	}

	@Test
	public void collisionKillsOnlyAVulnerableShip() {
		Gidrah gidrah = fake(Gidrah.class, (p, m, a) -> null);
		// While invulnerable, a collision leaves the ship alive; invulnerable(0) clears that, so
		// the second collision starts the death and reports it to the mode.
		player.invulnerable(5);
		player.inCollisionWithGidrah(gidrah);
		assertTrue(player.isAlive());
		player.invulnerable(0);
		player.inCollisionWithGidrah(gidrah);
		assertTrue(player.isDying());
		assertTrue(calls.contains("doPlayerDeath"));
	}

	@Test
	public void lostLifeBeamsInANewShip() {
		Player old = player;
		// Two ticks match deathDuration 2: by then a new ship is spawning, lives have gone from 2
		// to 1, and shields are back at the mode's 10.
		player.kill();
		tick(2);
		player = PlayerFeature.getPlayer();
		assertNotSame(old, player);
		assertTrue(player.isSpawning());
		player.hatch();
		readStats();
		assertEquals(1, lives);
		assertEquals(10, shields);
		assertFalse(calls.contains("doGameOver"));
	}

	@Test
	public void lastLifeEndsTheGame() throws Exception {
		// Only the counts are reset to one life on the running feature, so killing the current
		// ship uses the last life.
		feature.beginNewGame(1, 0);
		player.kill();
		tick(2);
		assertTrue(calls.contains("doGameOver"));
	}

	@Test
	public void smartBombUsesOneBombAPress() throws Exception {
		final int[] blasts = {0};
		SmartBombFeature bomb = new SmartBombFeature("bomb") {
			// doCreate does nothing and doSpawn only counts blasts, so no bomb effect is built.
			protected void doCreate() {
			}
			protected EntityInstance doSpawn() {
				blasts[0] ++;
				return null;
			}
		};
		// Deregistered in finally so a failed assertion leaves no bomb feature registered for
		// later tests.
		bomb.register();
		try {
			// Two presses with one bomb in stock give one blast and leave 0 bombs.
			player.fireSmartBomb();
			player.fireSmartBomb();
		} finally {
			bomb.deregister();
		}
		readStats();
		assertEquals(1, blasts[0]);
		assertEquals(0, bombs);
	}

	@Test
	public void collectedPowerupsTakeEffect() throws Exception {
		((Player.Collider) player).useShields(10);
		PowerupFeature[] powerups = {new ExtraLifePowerupFeature("life"), new LaserPowerupFeature("laser"), new ShieldPowerupFeature("shield")};
		for (PowerupFeature pf : powerups) {
			set(PowerupFeature.class, pf, "beamInEmitterResource", emitter(new GenericEmitterFeature("in")));
			set(PowerupFeature.class, pf, "collectEmitterResource", emitter(new GenericEmitterFeature("out")));
			// Each powerup is spawned, hatched and collided with the ship directly, with no ticks
			// in between.
			LivingEntity powerup = (LivingEntity) pf.spawn();
			powerup.hatch();
			player.inCollisionWith(powerup);
		}
		readStats();
		// Lives go from 2 to 3, the shields emptied by useShields(10) come back to 10, and the
		// laser powerup clears isPathetic.
		assertEquals(3, lives);
		assertEquals(10, shields);
		assertFalse(player.isPathetic());
	}

	@Test
	public void consoleGivesLivesAndPowerups() throws Exception {
		// The console listener is a private nested class of Game, so it is built by reflection.
		java.lang.reflect.Constructor<?> c = Class.forName("xap.Game$XAPConsoleListener").getDeclaredConstructor();
		c.setAccessible(true);
		ConsoleListener console = (ConsoleListener) c.newInstance();
		// 2 lives plus 3 given makes 5.
		console.commandEntered(new String[] {"give", "lives", "3"});
		console.commandEntered(new String[] {"powerup", "autofire"});
		readStats();
		assertEquals(5, lives);
		assertFalse(player.isPathetic());
	}

	@Test
	public void rocketLaunchedFromItsTargetIsSpent() throws Exception {
		RocketFeature rockets = new RocketFeature("rocket");
		// Marking the resource as created and filling its fields by hand lets it spawn rockets
		// without loading anything.
		rockets.register();
		set(Resource.class, rockets, "created", true);
		set(RocketFeature.class, rockets, "range", 300);
		set(RocketFeature.class, rockets, "spriteImage", new SpriteImage[32]);
		set(RocketFeature.class, rockets, "shadowSpriteImage", new SpriteImage[32]);
		set(RocketFeature.class, rockets, "exhaustEmitterFeature", emitter(new ThrusterEmitterFeature("exhaust")));
		// The captured blob sits exactly at the ship's position, so the rocket is launched from
		// its own target.
		Blob blob = fake(Blob.class, (p, m, a) -> m.getName().equals("isCaptured") ? (Object) true : m.getName().equals("getPosition") ? player.getPosition() : null);
		player.addHomingRockets(1);
		try {
			player.notifyAttack(blob);
			tick(2);
		} finally {
			// Cleanup happens in finally; every remaining entity is then checked, and none may be
			// a Rocket.
			rockets.deregister();
			SpecialEffectFeature.removeAllEffects();
		}
		ArrayList<Object> all = new ArrayList<Object>();
		EntityFeature.getAllEntities(all);
		for (Object e : all) {
			assertFalse(e instanceof Rocket);
		}
	}
}
