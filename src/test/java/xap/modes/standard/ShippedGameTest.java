/*
 * Plays the standard mode loaded from the shipped resources.dat with no display. setUp clears
 * earlier state, wires a main dialog proxy to a sprite engine, loads the resources and initialises
 * the interface. It then removes the screen features' game event listeners, unpauses and starts a
 * new game. Tests move levels, end levels, kill a guardian, finish a game with a high score and
 * cross the demo limit. tearDown removes every entity and restores Game's static fields.
 */
package xap.modes.standard;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.sprites.StaticSpriteEngine;

import xap.Entity;
import xap.Game;
import xap.Gidrah;
import xap.MainDialog;
import xap.Options;
import xap.eolgs.full.EnormousTringleFeature;
import xap.features.EmitterFeature;
import xap.features.EntityFeature;
import xap.features.GameModeFeature;
import xap.gui.ConsoleListener;
import xap.gui.Dialog;
import xap.gui.Interface;
import xap.gui.Window;
import xap.menu.EnterNameWindow;
import xap.menu.HiScoreDialog;

/**
 * The standard game as the shipped resources.dat defines it, without a display: sprites come
 * from a bare sprite engine and the screen's own listeners are left out.
 */
public class ShippedGameTest {

	/**
	 * One engine per test instance; every sprite the main dialog proxy is asked for is allocated
	 * from it.
	 */
	private final StaticSpriteEngine engine = new StaticSpriteEngine(false, 8192, 1);
	private StandardGameModeFeature mode;

	private static void set(Class<?> c, Object o, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	@Before
	public void setUp() throws Exception {
		// Resources and dialogs left by earlier tests are cleared before loading, so each test
		// starts from the file alone.
		Resources.clear();
		Interface.cleanup();
		engine.create();
		set(Game.class, null, "options", new Options());
		set(Game.class, null, "mainDialog", Proxy.newProxyInstance(MainDialog.class.getClassLoader(), new Class<?>[] {MainDialog.class}, (p, m, a) -> engine.allocate(a[0])));
		// The proxy answers every main dialog call by allocating a sprite, so it must be in place
		// before anything here can ask for one.
		Resources.load(getClass().getResourceAsStream("/resources.dat"));
		Interface.init();
		// Listeners whose class names match the main dialog, game panel, control panel, battle
		// zone or radar features are dropped, so game events never reach screen code.
		Field listeners = GameModeFeature.class.getDeclaredField("gameEventListeners");
		listeners.setAccessible(true);
		((List<?>) listeners.get(null)).removeIf(l -> l.getClass().getName().matches("xap.features.(MainDialog|GamePanel|ControlPanel|BattleZone|Radar)Feature"));
		mode = Resources.get("standard.mode");
		set(Game.class, null, "gameMode", mode);
		set(Game.class, null, "phase", 1);
		// Unpaused here because several tests assert the game is not paused at the end.
		Game.setPaused(false);
		mode.doNewGame();
	}

	@After
	public void tearDown() throws Exception {
		ArrayList<Object> all = new ArrayList<Object>();
		EntityFeature.getAllEntities(all);
		for (Object e : all) {
			((Entity) e).remove();
		}
		set(Game.class, null, "phase", 0);
		set(Game.class, null, "gameMode", null);
		set(Game.class, null, "mainDialog", null);
		Interface.cleanup();
		Resources.clear();
	}

	private static Object get(Class<?> c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * level() reads StandardGameModeFeature's own level field, which holds the level resource,
	 * while playing writes GameModeFeature's level field, an index counted from 0.
	 */
	private Object level() throws Exception {
		return get(StandardGameModeFeature.class, mode, "level");
	}

	/** Makes the given level (counted from 0) the one being played */
	private void playing(int level) throws Exception {
		set(GameModeFeature.class, mode, "level", level);
	}

	@Test
	public void gameBeginsOnLevelOneAndTheLevelCommandJumps() throws Exception {
		assertSame(Resources.get("level1"), level());
		// The console listener is a private nested class of Game, so it is built by reflection.
		Constructor<?> console = Class.forName("xap.Game$XAPConsoleListener").getDeclaredConstructor();
		console.setAccessible(true);
		((ConsoleListener) console.newInstance()).commandEntered(new String[] {"level", "3"});
		// The level command finishes the current level, and doNewLevel then moves to index 2, the
		// level3 resource; the game must not be left paused.
		assertTrue(((StandardLevelResource) Resources.get("level1")).isFinished());
		mode.doNewLevel();
		assertEquals(2, mode.getCurrentLevel());
		assertSame(Resources.get("level3"), level());
		assertFalse(Game.isPaused());
	}

	@Test
	public void theBonusScreenPaysForEachSurvivingBlobThenTheNextLevelBegins() throws Exception {
		// The interface is ticked up to 2000 times, until the bonus screen has moved the mode off
		// index 0.
		mode.doEndLevel();
		for (int t = 0; t < 2000 && mode.getCurrentLevel() == 0; t ++) {
			Interface.tick();
		}
		assertEquals(1, mode.getCurrentLevel());
		assertSame(Resources.get("level2"), level());
		// Three blobs on level 1, 100 points each
		assertEquals(300, mode.score.getScore());
	}

	@Test
	public void theFifthLevelBringsAGuardianThatCanBeKilled() throws Exception {
		// From index 3, doNewLevel is expected to bring on the fifth level with its guardian.
		playing(3);
		mode.doNewLevel();
		Gidrah guardian = null;
		// Each round does one full frame, then kills every live gidrah except one whose class is
		// nested in EnormousTringleFeature; it stops when that guardian appears or after 20000
		// rounds.
		for (int t = 0; t < 20000 && guardian == null; t ++) {
			engine.tick();
			EntityFeature.tickAllEntities();
			EmitterFeature.tickAllEmitters();
			mode.tick();
			ArrayList<Object> all = new ArrayList<Object>();
			EntityFeature.getAllEntities(all);
			for (Object e : all) {
				if (e instanceof Gidrah && ((Gidrah) e).isAlive()) {
					if (e.getClass().getEnclosingClass() == EnormousTringleFeature.class) {
						guardian = (Gidrah) e;
					} else {
						((Gidrah) e).kill();
					}
				}
			}
		}
		assertNotNull(guardian);
		// One hit point short of its total leaves the guardian alive, and the last point kills it.
		guardian.damage(guardian.getHitPoints() - 1, 0, 0);
		assertTrue(guardian.isAlive());
		guardian.damage(1, 0, 0);
		assertFalse(guardian.isAlive());
		assertFalse(Game.isPaused());
	}

	@Test
	public void afterGameOverAGoodScoreIsNamedSavedAndShownOnTheTitleScreen() throws Exception {
		// The temp file is deleted right away, so the high score file starts out absent.
		File file = File.createTempFile("hiscores", ".dat");
		file.delete();
		mode.hiscoreFile = file.getPath();
		// Ten scores of 500 fill a table of ten, so 1000 has to displace one of them.
		mode.hiscores = new StandardHiScoreTable(10);
		for (int i = 0; i < 10; i ++) {
			mode.hiscores.submit(score(500));
		}
		mode.addScore(1000);
		mode.doGameOver();
		// Ending the game returns to the title phase 0, with the name entry window on top.
		Game.endGame();
		assertEquals("title screen", 0, get(Game.class, null, "phase"));
		List<?> dialogs = (List<?>) get(Interface.class, null, "dialogs");
		Window enterName = (Window) dialogs.get(dialogs.size() - 1);
		assertTrue(enterName instanceof EnterNameWindow);
		// Closing the name window must save the table (delete succeeds only if the file exists)
		// and bring up the high score dialog.
		enterName.close();
		assertTrue(file.delete());
		assertTrue(dialogs.get(dialogs.size() - 1) instanceof HiScoreDialog);
		assertFalse(Game.isPaused());
		// The full table keeps the ten best, highest first; a tie with the lowest is not placed
		final ArrayList<Integer> shown = new ArrayList<Integer>();
		mode.hiscores.display(new StandardHiScoreTable.Display() {
			public void setNumberOfHiscores(int n) {
			}
			public void setHiScore(int rank, String name, int score, int level, int accuracy, int rescues, int style, int fluffies, int murders, int bungles) {
				shown.add(score);
			}
		}, 20);
		assertEquals(10, shown.size());
		assertEquals(1000, (int) shown.get(0));
		// A further 500 ties the lowest score and is refused.
		assertFalse(mode.hiscores.submit(score(500)));
	}

	private static StandardScore score(int points) {
		// A score with only the given points, built with null and 0 for its other arguments.
		StandardScore s = new StandardScore(null, 0);
		s.addScore(points);
		return s;
	}

	@Test
	public void theDemoNagsOnceTheGuardianLevelIsPast() throws Exception {
		// A dialog stands in for the game screen so that whatever opens on top can be seen.
		Dialog game = new Dialog("game");
		game.open();
		playing(4);
		// From index 4 the next level is allowed and the game dialog stays active; from index 5
		// the demo refuses it.
		assertTrue(mode.checkNextLevel());
		assertTrue(game.isActive());
		playing(5);
		assertFalse(mode.checkNextLevel());
		// The nag, not the error box: that would have paused the game
		assertFalse(game.isActive());
		assertFalse(Game.isPaused());
	}
}
