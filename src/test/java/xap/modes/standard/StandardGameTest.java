/*
 * Runs the standard mode's rules on content built from the XML string below, with emitters of the
 * Fx class so that no effects are drawn. setUp loads that content, starts the mode and encounter
 * feature, and puts a player ship in play. Each test spawns gidrahs, blobs, powerups or waves and
 * then advances time with tick, which steps sprites, entities and emitters in that order. Some
 * tests tick the mode against ENDLESS, a level that never finishes, so level endings cannot
 * interfere. Results are checked through entity counts, the score and Fx.booms.
 */
package xap.modes.standard;

import static org.junit.Assert.*;

import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.opengl.GLRenderable;
import com.shavenpuppy.jglib.sprites.StaticSpriteEngine;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.vector.Vector3i;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.lwjgl.util.Timer;

import xap.Blob;
import xap.Bullet;
import xap.Entity;
import xap.Game;
import xap.Gidrah;
import xap.Gunner;
import xap.Laser;
import xap.Level;
import xap.MadJelly;
import xap.MainDialog;
import xap.Options;
import xap.Powerup;
import xap.features.BlobFeature;
import xap.features.EmitterFeature;
import xap.features.EntityFeature;
import xap.features.GameModeFeature;
import xap.features.GidrahFeature;
import xap.features.LaserFeature;
import xap.features.PlayerFeature;
import xap.features.PowerupFeature;
import xap.gui.ConsoleListener;

/**
 * The rules of the standard game without a display: content from a small resources file, sprites
 * from a bare sprite engine, the battle zone ticked as BattleZoneFeature ticks it.
 */
public class StandardGameTest {

	/** An emitter that counts explosions and expires after its duration */
	public static class Fx extends EmitterFeature {
		public static final long serialVersionUID = 1L;
		/**
		 * Number of spawns of the emitter named boom; reset to 0 at the end of setUp.
		 */
		static int booms;
		public Fx(String name) {
			super(name);
		}
		/**
		 * Only the emitter named boom is counted; the instance does nothing on spawn or tick, so
		 * it just lasts for the emitter's duration.
		 */
		protected EmitterInstance doSpawn() {
			if (getName().equals("boom")) {
				booms ++;
			}
			return new EmitterInstance() {
				protected void doSpawn() {
				}
				protected void doTick() {
				}
			};
		}
	}

	/**
	 * Homing settings shared by the moving gidrahs: speed 2 and acceleration 0.25, which the
	 * thirty-hertz test depends on.
	 */
	private static final String HOMING = " minacceleration='0.25' maxacceleration='0.25' minspeed='2' maxspeed='2' accelerationlevel='0' speedlevel='0' absmaxacceleration='0.5' absmaxspeed='3'";
	/**
	 * Each gidrah defined with these settings has radius 8, beams in with the 'beam' emitter and
	 * explodes with 'boom', so each of those deaths adds 1 to Fx.booms.
	 */
	private static final String GIDRAH = " radius='8' beaminemitter='beam' explosionemitter='boom'";

	/**
	 * The smallest content the tests need. Values they rely on: a jelly has 2 hit points and is
	 * worth 100 points, a laser shot does 2 damage, a bubble has 1 hit point and is worth 50, a
	 * blob's stylish rescue bonus is 20, both the extra life and the extra smart bomb come every
	 * 100000 points, and gunners arrive after 60. The wave holds two jellies, and the level has
	 * two waves of one jelly each.
	 */
	private static final String XML = "<resources>"
		+ "<r class='com.shavenpuppy.jglib.sprites.SpriteImage' name='img' width='8' height='8'/>"
		+ "<r class='com.shavenpuppy.jglib.sprites.SpriteImage' name='spotlight.16.imagebank.0' width='16' height='16'/>"
		+ "<r class='com.shavenpuppy.jglib.sprites.SpriteImage' name='pointlight.64.imagebank.0' width='64' height='64'/>"
		+ "<r class='com.shavenpuppy.jglib.sprites.Animation' name='anim'><frame image='img' duration='4'/></r>"
		+ "<r class='com.shavenpuppy.jglib.sprites.Animation' name='blob.animation'><frame image='img' duration='4'/></r>"
		+ "<r class='com.shavenpuppy.jglib.sprites.Animation' name='blob_shadow.animation'><frame image='img' duration='4'/></r>"
		+ "<r class='com.shavenpuppy.jglib.sprites.Animation' name='mutate'><frame image='img' duration='2'/><event id='1'/></r>"
		+ "<r class='com.shavenpuppy.jglib.openal.ALBuffer' name='snd'/>"
		+ "<r class='com.shavenpuppy.jglib.resources.ColorSequenceResource' name='cs'><color r='255' g='255' b='255' a='255' duration='10' fade='0'/></r>"
		+ "<r class='com.shavenpuppy.jglib.resources.ColorSequenceResource' name='level_begin.colorseq'><color r='255' g='255' b='255' a='255' duration='10' fade='0'/></r>"
		+ "<r class='com.shavenpuppy.jglib.opengl.GLFont' name='font' font='Dialog' size='12'/>"
		+ "<r class='com.shavenpuppy.jglib.opengl.GLFont' name='impact-plain-24.glfont' font='Dialog' size='24'/>"
		+ "<r class='com.shavenpuppy.jglib.opengl.GLFont' name='impact-plain-32.glfont' font='Dialog' size='32'/>"
		+ "<r class='xap.modes.standard.StandardGameTest$Fx' name='beam' duration='3'/>"
		+ "<r class='xap.modes.standard.StandardGameTest$Fx' name='boom' duration='3'/>"
		+ "<r class='xap.modes.standard.StandardGameTest$Fx' name='smoke' duration='0'/>"
		+ "<r class='xap.features.EncounterFeature' name='encounter'/>"
		+ "<r class='xap.features.full.MineFeature' name='mine' radius='4' animation='anim' shadowanimation='anim' emitter='smoke' soundeffect='snd'/>"
		+ "<r class='xap.features.LaserFeature' name='laser' radius='4' poolsize='4' speed='16' faderspeed='16' faderdistance='8' colorseq='cs' damage='2' delay='5' soundeffect='snd' soundpitch='1'/>"
		+ "<r class='xap.gidrahs.MadJellyFeature' name='jelly'" + GIDRAH + HOMING + " hitpoints='2' points='100' bullet='mine' difficultyfactor='0' shootinterval='10' resindistance='200' resinvariation='0' jellyanimation='anim' jellyshadowanimation='anim'/>"
		+ "<r class='xap.gidrahs.GunnerFeature' name='gunner'" + GIDRAH + HOMING + " hitpoints='4' shootinterval='20' difficultyfactor='0' resindistance='100' gunneranimation='anim' gunnershadowanimation='anim' smokeemitter='smoke'/>"
		+ "<r class='xap.gidrahs.BubbleFeature' name='bubble'" + GIDRAH + " hitpoints='1' points='50' resindistance='100' difficultyfactor='0' wobbleanimation='anim' gestateanimation='anim' mutationanimation='mutate' wobbleshadowanimation='anim' gestateshadowanimation='anim' mutationshadowanimation='anim' mutationtime='10' mutationdifficultyfactor='0' laughtersoundeffect='snd' attackstrobe='cs' mutatestrobe='cs' spawngidrah='jelly'/>"
		+ "<r class='xap.features.BlobFeature' name='blob' radius='8' explosionemitter='boom' rescuedsoundeffect='snd' capturedsoundeffect='snd' rescuebonus='10' stylishrescuebonus='20' bonuspointsfont='font' bonuspointscolorsequence='cs' blobnamefont='font' blobnamecolorsequence='cs' goldenblobemitter='smoke' defaultblobs='1' maxblobs='4'><cutename>Fluffy</cutename></r>"
		+ "<r class='xap.powerups.ExtraLifePowerupFeature' name='extralife.powerup' radius='8' animation='anim' shadowanimation='anim' powerupname='Life' powerupnamefont='font' powerupnamecolorsequence='cs' beaminemitter='beam' collectemitter='beam'/>"
		+ "<r class='xap.powerups.ExtraSmartBombPowerupFeature' name='extrasmartbomb.powerup' radius='8' animation='anim' shadowanimation='anim' powerupname='Bomb' powerupnamefont='font' powerupnamecolorsequence='cs' beaminemitter='beam' collectemitter='beam'/>"
		+ "<r class='xap.gidrahs.full.TwitchyPodFeature' name='pod'" + GIDRAH + HOMING + " hitpoints='1' animation='anim' shadowanimation='anim' splitsinto='jelly' minsplits='1' maxsplits='2' difficultyfactor='1'/>"
		+ "<r class='xap.eolgs.full.EnormousTringleFeature' name='great'" + GIDRAH + " hitpoints='40' spawninterval='100' spawngidrah='jelly' wobbleanimation='anim' wobbleshadowanimation='anim' speed='4' duration='100' maxspawned='0'/>"
		+ "<r class='xap.eolgs.full.AlienBrainFeature' name='brain'" + GIDRAH + HOMING + " hitpoints='10' legradius='4' leghitpoints='1' jetemitter='smoke' legexplosionemitter='smoke' height='40' distance='100' bob='8' bobrate='2' brain='anim' brainshadow='img' jarshadow='img' minattackinterval='900' maxattackinterval='900' minspawninterval='900' maxspawninterval='900' spawn='jelly' spawnsound='snd' maxspawn='1' fleshyricochet='smoke' crashemitter='smoke' smashemitter='boom' ricochetemitter='smoke' suctionduration='10' suctionpower='0.2' suctionsound='snd' suctioncolorseq='cs' smallradius='20'><jar image='img'/><jar image='img'/></r>"
		+ "<r class='xap.modes.standard.StandardAttackWave' name='wave'><gidrah type='jelly'/><gidrah type='jelly'/></r>"
		+ "<r class='xap.modes.standard.StandardLevelResource' name='level' background='none'><attackwave><gidrah type='jelly'/></attackwave><attackwave><gidrah type='jelly'/></attackwave></r>"
		+ "<r class='xap.modes.standard.StandardGameModeFeature' name='standard.mode' mode='0' initiallives='3' initialsmartbombs='1' initialshields='10' difficultylevel='5' needsunlock='false' numberoflevels='10' display='Standard' hiscorefile='target/no-such-hiscores.dat' extralife='100000' extrasmartbomb='100000' powerupdue='100000' autoshields='false' autosmarts='false' demolevellimit='99' gunnerarrivaltime='60' mingunnerarrivaltime='60' gunnerdifficulty='0' gunner='gunner'><feature>encounter</feature></r>"
		+ "</resources>";

	/** Ticks for a gidrah to beam in (the 'beam' emitter lasts 3) */
	private static final int BEAM_IN = 6;

	/**
	 * Allocates every sprite the main dialog proxy is asked for.
	 */
	private final StaticSpriteEngine engine = new StaticSpriteEngine(false, 512, 1);
	private final PlayerFeature playerFeature = new PlayerFeature("player");
	private StandardGameModeFeature mode;

	private static void set(Class<?> c, Object o, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	@Before
	public void setUp() throws Exception {
		engine.create();
		set(Game.class, null, "options", new Options());
		set(Game.class, null, "phase", 1);
		set(Game.class, null, "mainDialog", Proxy.newProxyInstance(MainDialog.class.getClassLoader(), new Class<?>[] {MainDialog.class}, (p, m, a) -> engine.allocate(a[0])));
		// The content must be loaded before the mode is fetched, and the mode must be set in Game
		// before onNewGame.
		Resources.load(new ByteArrayInputStream(XML.getBytes("UTF-8")));
		mode = Resources.get("standard.mode");
		set(Game.class, null, "gameMode", mode);
		mode.onNewGame();
		((xap.Feature) Resources.get("encounter")).onNewGame();
		// The player feature is registered and given a level so a ship exists for gidrahs to home
		// on.
		playerFeature.register();
		playerFeature.onNewLevel();
		PlayerFeature.getPlayer().setBeamInTarget(FPMath.fpValue(512), FPMath.fpValue(512));
		// One tick gets the ship under way; booms are then reset so that only explosions in the
		// test itself are counted.
		tick(1);
		Fx.booms = 0;
	}

	@After
	public void tearDown() {
		// Removes every entity, then deregisters the player feature and clears the resources, so
		// the next test can load the XML again.
		ArrayList<Object> all = new ArrayList<Object>();
		EntityFeature.getAllEntities(all);
		for (Object e : all) {
			((Entity) e).remove();
		}
		playerFeature.deregister();
		Resources.clear();
	}

	/** What BattleZoneFeature does each tick */
	private void tick(int n) {
		// The same order BattleZoneFeature ticks in: sprites, then entities, then emitters.
		for (int i = 0; i < n; i ++) {
			engine.tick();
			EntityFeature.tickAllEntities();
			EmitterFeature.tickAllEmitters();
		}
	}

	/**
	 * Collects the live entities that are instances of type, in the order getAllEntities lists
	 * them.
	 */
	private static <T> ArrayList<T> entities(Class<T> type) {
		ArrayList<Object> all = new ArrayList<Object>();
		EntityFeature.getAllEntities(all);
		ArrayList<T> ret = new ArrayList<T>();
		for (Object e : all) {
			if (type.isInstance(e)) {
				ret.add(type.cast(e));
			}
		}
		return ret;
	}

	private static Gidrah spawn(String gidrah) throws Exception {
		Gidrah g = (Gidrah) ((GidrahFeature) Resources.get(gidrah)).spawn();
		// resIn starts the beam-in, so a gidrah only becomes active after BEAM_IN ticks.
		g.resIn();
		return g;
	}

	/** A level that never ends, for ticking the mode */
	private static final Level ENDLESS = new Level() {
		public void begin() {
		}
		public void tick() {
		}
		public boolean isFinished() {
			return false;
		}
		public GLRenderable getBackground() {
			return null;
		}
		public void finish() {
		}
	};

	@Test
	public void waveComesInMovesFiresAndDiesToTheLaser() throws Exception {
		((StandardAttackWave) Resources.get("wave")).spawnGidrahs();
		// Both jellies exist but neither is active until they have beamed in.
		assertEquals(2, GidrahFeature.getNumGidrahs());
		assertEquals(0, GidrahFeature.getNumActiveGidrahs());
		Gidrah jelly = entities(Gidrah.class).get(0);
		// Damage of 5 during the beam-in must leave the jelly alive, as both gidrahs are active
		// once it is over.
		jelly.damage(5, 0, 0);
		tick(BEAM_IN);
		assertEquals("no harm while beaming in", 2, GidrahFeature.getNumActiveGidrahs());
		// getPosition(null) takes a copy to compare against the live position after 20 ticks; by
		// then the jelly must have moved and fired at least one bullet.
		Vector3i start = jelly.getPosition(null);
		tick(20);
		assertTrue(start.getX() != jelly.getPosition().getX() || start.getY() != jelly.getPosition().getY());
		assertFalse(entities(Bullet.class).isEmpty());

		// Each laser is fired from 12 units to the jelly's right toward its current position and
		// given 3 ticks to hit; one 2-damage hit kills a jelly with 2 hit points. The results are
		// one gidrah left, 100 points and one boom.
		for (int shot = 0; shot < 3 && jelly.isAlive(); shot ++) {
			Vector3i at = jelly.getPosition(null);
			((Laser) ((LaserFeature) Resources.get("laser")).spawn()).fireAt(new Vector3i(at.getX() + FPMath.fpValue(12), at.getY(), 0), at);
			tick(3);
		}
		assertFalse(jelly.isAlive());
		assertEquals(1, GidrahFeature.getNumGidrahs());
		assertEquals(100, mode.score.getScore());
		assertEquals(1, Fx.booms);
	}

	/**
	 * The bubble is first beamed in, then kept on the blob's position each tick, for up to 100
	 * ticks, until it captures the blob.
	 */
	private void capture(Gidrah bubble, Blob blob) {
		tick(BEAM_IN);
		for (int i = 0; i < 100 && !blob.isCaptured(); i ++) {
			bubble.getPosition().set(blob.getPosition());
			tick(1);
		}
		assertTrue(blob.isCaptured());
	}

	@Test
	public void bubbleCapturesABlobAndMutatesItUnlessShot() throws Exception {
		Resources.get("blob");
		BlobFeature.createNewBlob(FPMath.fpValue(500), FPMath.fpValue(500));
		Blob blob = BlobFeature.getRandomBlob();
		Gidrah bubble = spawn("bubble");
		capture(bubble, blob);
		// One damage kills the one-hit-point bubble and frees the blob: 50 for the bubble plus the
		// blob's stylish rescue bonus of 20.
		bubble.damage(1, 0, 0);
		assertTrue(blob.isAlive());
		assertFalse(blob.isCaptured());
		assertEquals(50 + 20, mode.score.getScore());

		// A second bubble is left alone for up to 200 ticks, until a mad jelly appears from the
		// captured blob; the blob is gone, and the remaining gidrah is that live jelly.
		bubble = spawn("bubble");
		capture(bubble, blob);
		for (int i = 0; i < 200 && entities(MadJelly.class).isEmpty(); i ++) {
			tick(1);
		}
		assertEquals(0, BlobFeature.getNumBlobs());
		assertEquals(1, GidrahFeature.getNumGidrahs());
		assertTrue(entities(MadJelly.class).get(0).isAlive());
	}

	@Test
	public void gunnerArrivesAfterTheLevelStartsFromTheSecondLevel() throws Exception {
		set(StandardGameModeFeature.class, mode, "level", ENDLESS);
		// On index 0, 100 mode ticks, well past the 60 of gunnerarrivaltime, bring no gunner, so
		// it is the level that keeps the gunner away.
		for (int i = 0; i < 100; i ++) {
			mode.tick();
		}
		assertTrue(entities(Gunner.class).isEmpty());
		set(GameModeFeature.class, mode, "level", 1);
		mode.tick();
		Gunner gunner = entities(Gunner.class).get(0);
		assertTrue(gunner.isAlive());
	}

	@Test
	public void levelEndsWhenItsLastWaveIsDeadAndNoImportantPowerupWaits() throws Exception {
		StandardLevelResource level = Resources.get("level");
		set(StandardLevelResource.class, level, "backgroundFeature", new xap.features.BackgroundFeature("background"));
		set(StandardGameModeFeature.class, mode, "level", level);
		level.begin();
		// An extra life powerup is left alive to hold the level open.
		PowerupFeature powerup = Resources.get("extralife.powerup");
		Entity important = powerup.spawn();
		// Each level tick brings in the next wave: one gidrah, then two.
		level.tick();
		assertEquals(1, GidrahFeature.getNumGidrahs());
		level.tick();
		assertEquals(2, GidrahFeature.getNumGidrahs());
		tick(BEAM_IN);
		// Every gidrah is killed with a level tick after each; with none left the level is still
		// unfinished until the powerup is removed.
		for (Gidrah g : entities(Gidrah.class)) {
			g.kill();
			level.tick();
		}
		assertEquals(0, GidrahFeature.getNumGidrahs());
		assertFalse(level.isFinished());
		important.remove();
		level.tick();
		assertTrue(level.isFinished());
	}

	@Test
	public void cheatsAndTooShortAPlayTimeInvalidateTheScore() throws Exception {
		set(StandardGameModeFeature.class, mode, "level", ENDLESS);
		// The timer is ticked on both sides of a 100 ms sleep so the game has a measured play
		// time; with 60 mode ticks as well, the score stays valid.
		Timer.tick();
		mode.onNewGame();
		Thread.sleep(100);
		Timer.tick();
		for (int i = 0; i < 60; i ++) {
			mode.tick();
		}
		mode.onEndGame();
		assertTrue(mode.score.isValid());

		// The same sleep with no mode ticks makes the score invalid.
		mode.onNewGame();
		Thread.sleep(100);
		Timer.tick();
		mode.onEndGame();
		assertFalse(mode.score.isValid());

		mode.onNewGame();
		Constructor<?> console = Class.forName("xap.Game$XAPConsoleListener").getDeclaredConstructor();
		console.setAccessible(true);
		((ConsoleListener) console.newInstance()).commandEntered(new String[] {"xyzzy"});
		// Resets the static developer flag, before the assertion and for the tests that follow.
		Game.developer = false;
		assertFalse(mode.score.isValid());
	}

	@Test
	public void eachGameAwardsItsOwnExtraLifeAndSmartBomb() throws Exception {
		set(StandardGameModeFeature.class, mode, "level", ENDLESS);
		// The 100000 scored before onNewGame must not count: only the new game's own 100000
		// reaches both thresholds, which brings in two powerups.
		mode.addScore(100000);
		mode.onNewGame();
		mode.addScore(100000);
		mode.tick();
		assertEquals(2, entities(Powerup.class).size());
	}

	@Test
	public void aDyingPodSplitsMoreOnLaterLevels() throws Exception {
		set(GameModeFeature.class, mode, "level", 1);
		Gidrah pod = spawn("pod");
		tick(BEAM_IN);
		pod.kill();
		assertEquals(3, entities(MadJelly.class).size());
	}

	@Test
	public void homingAtThirtyHertzAcceleratesOnlyUpToItsSpeed() throws Exception {
		set(Options.class, Game.getOptions(), "thirtyHertz", true);
		Gidrah jelly = spawn("jelly");
		tick(BEAM_IN);
		for (int i = 0; i < 20; i ++) {
			tick(1);
			// speed 2 plus at most one step of acceleration 0.25 << 1
			assertTrue(Math.abs(jelly.getVelocity().getX()) <= FPMath.fpValue(2.5f));
			assertTrue(Math.abs(jelly.getVelocity().getY()) <= FPMath.fpValue(2.5f));
		}
	}

	/**
	 * The timeout makes the test fail instead of hanging if the tringle never finds a way to move.
	 */
	@Test(timeout = 5000)
	public void theGreatTringleFindsAWayOutOfTheMiddleAtThirtyHertz() throws Exception {
		set(Options.class, Game.getOptions(), "thirtyHertz", true);
		Gidrah great = spawn("great");
		tick(BEAM_IN);
		Vector3i start = great.getPosition(null);
		tick(1);
		// One tick after beaming in, the tringle must already have moved along X.
		assertTrue(start.getX() != great.getPosition().getX());
	}

	@Test
	public void oneHeavyHitSmashesTheBrainsJar() throws Exception {
		Gidrah brain = spawn("brain");
		tick(BEAM_IN);
		// Eight damage against 10 hit points leaves the brain alive, yet one boom must already
		// have come from its smash emitter.
		brain.damage(8, 0, 0);
		assertTrue(brain.isAlive());
		assertEquals("the smash", 1, Fx.booms);
	}
}
