package xap.modes.standard;

import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.opengl.GLFont;
import com.shavenpuppy.jglib.opengl.GLRenderable;
import com.shavenpuppy.jglib.resources.ColorSequenceResource;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.Util;
import com.shavenpuppy.jglib.util.XMLUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import org.lwjgl.util.Timer;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import xap.Bindings;
import xap.Blob;
import xap.Bullet;
import xap.Game;
import xap.GameMode;
import xap.Gidrah;
import xap.Gunner;
import xap.Laser;
import xap.Level;
import xap.Player;
import xap.Score;
import xap.effects.LabelEffect;
import xap.features.BlobFeature;
import xap.features.GameModeFeature;
import xap.features.GidrahFeature;
import xap.features.PowerupFeature;
import xap.gui.Component;

/**
 * Implements StandardGameMode
 */
public class StandardGameModeFeature extends GameModeFeature {

	// Serial version UID
	public static final long serialVersionUID = 1L;

	// Conditions
	private static final int STATE_TRUE = 0;
	private static final int STATE_FALSE = 1;
	private static final int STATE_UNSET = 2;
	
	// Extra life score
	private int extraLife;

	// Extra smart bomb score
	private int extraSmartBomb;

	// Powerup score
	private int powerupDue;

	// List of full level paths
	private ArrayList levels;

	// Restart timer of the gunner
	private int gunnerArrivalTime;
	
	// Minimum restart timer of the gunner
	private int minGunnerArrivalTime;
	
	// How quickly the gunner arrival time reduces
	private int gunnerDifficulty;
	
	// The/a gunner feature
	private String gunner;
	
	// The bubbles effect name
	private String bubbles;
	
	// The/a list of sounds to time for heartbeat
	private ArrayList heartbeats;
	
	// The/a list of gidrah features, each repeated by its frequency
	private ArrayList randomGidrahs;
	
	// The preference key we should be looking at to see if the gamemode is unlocked
	private String unlockKey;

	// The things we unlock when we complete the mode
	private String completionUnlocks;
	private int completionLevel;

	// We may allow forcing of auto-shield
	private int autoShields;

	// We may allow forcing of auto-smartbomb
	private int autoSmarts;
	
	// Are blobs immune?
	private boolean blobsImmune;
	
	// The EOLG names used when building random levels
	private ArrayList randomEOLGs;
	
	/** The location of the hiscore file */
	String hiscoreFile;

	// The maximum level available in demo mode
	private int demoLevelLimit;
	
	// Minimum levels for gidrahs
	private Map minLevelMap;
	
	// Dynamic data
	private transient int lastExtraLife;
	private transient int lastExtraSmart;
	private transient int lastPowerup;
	/** The score */
	transient StandardScore score;
	private transient boolean extraLifeDue;
	private transient boolean extraSmartBombDue;
	private transient boolean newPowerupDue;

	private transient int tick;

	private transient Level level;
	private transient GidrahFeature gunnerFeature;

	/** The high scores */
	transient StandardHiScoreTable hiscores;
	
	/** The timer */
	private transient Timer timer;
	
	static Class modeClass;
	static Class gameClass;
	
	public StandardGameModeFeature(String name) {
		super(name);
	}

	/**
	 * Only the exact lowercase strings count. Anything else defers to the player's Bindings
	 * setting.
	 */
	private int decodeTriState(String state) {
		if (state.equals("true")) {
			return STATE_TRUE;
		} else if (state.equals("false")) {
			return STATE_FALSE;
		} else {
			return STATE_UNSET;
		}
	}
	
	/**
	 * @see com.shavenpuppy.jglib.Resource#load(org.w3c.dom.Element, com.shavenpuppy.jglib.Resource.Loader)
	 */
	public void load(Element element, Resource.Loader loader) throws Exception {
		super.load(element, loader);
		
		hiscoreFile = XMLUtil.getString(element, "hiscorefile");
		
		extraLife = XMLUtil.getInt(element, "extralife");
		extraSmartBomb = XMLUtil.getInt(element, "extrasmartbomb");
		powerupDue = XMLUtil.getInt(element, "powerupdue");
		completionUnlocks = XMLUtil.getString(element, "completionunlocks", null);
		// completionLevel is only read when completionunlocks is present. Otherwise it stays 0 and
		// is ignored because completionUnlocks is null.
		if (completionUnlocks != null) {
			completionLevel = XMLUtil.getInt(element, "completionlevel");
		}
		autoShields = decodeTriState(XMLUtil.getString(element, "autoshields"));
		autoSmarts = decodeTriState(XMLUtil.getString(element, "autosmarts"));
		blobsImmune = XMLUtil.getBoolean(element, "blobsimmune", false);
		// Without an unlock key, isUnlocked always returns true and unlock does nothing.
		if (needsUnlock()) {
			unlockKey = XMLUtil.getString(element, "unlockkey");
		}
		// -1 means this mode has no gunner, and the gunner settings are only read otherwise. With
		// gunner left null, gunnerFeature stays null and tick never spawns one.
		gunnerArrivalTime = XMLUtil.getInt(element, "gunnerarrivaltime", -1);
		if (gunnerArrivalTime != -1) {
			minGunnerArrivalTime = XMLUtil.getInt(element, "mingunnerarrivaltime");
			gunnerDifficulty = XMLUtil.getInt(element, "gunnerdifficulty");
			gunner = XMLUtil.getString(element, "gunner");
		}
		bubbles = XMLUtil.getString(element, "bubbles", null);
		
		NodeList childNodes;
		Element child;
		Text tn;
		
		childNodes = element.getElementsByTagName("level");
		levels = new ArrayList(childNodes.getLength());
		for (int i = 0; i < childNodes.getLength(); i++) {
			child = (Element) childNodes.item(i);
			tn = (Text) child.getFirstChild();
			levels.add(tn.getData());
		}
		childNodes = element.getElementsByTagName("heartbeat");
		heartbeats = new ArrayList(childNodes.getLength());
		for (int i = 0; i < childNodes.getLength(); i++) {
			child = (Element) childNodes.item(i);
			tn = (Text) child.getFirstChild();
			heartbeats.add(tn.getData());
		}
		childNodes = element.getElementsByTagName("gidrah");
		randomGidrahs = new ArrayList();
		minLevelMap = new HashMap();
		for (int i = 0; i < childNodes.getLength(); i++) {
			child = (Element) childNodes.item(i);
			int num = XMLUtil.getInt(child, "freq", 1);
			int minLevel = XMLUtil.getInt(child, "minlevel", 0);
			tn = (Text) child.getFirstChild();
			String gid = tn.getData();
			// A name listed twice keeps the last minlevel and adds the copies of both entries.
			// With freq 0 a name gets a minlevel but is never picked.
			minLevelMap.put(gid, new Integer(minLevel));
			for (int j = 0; j < num; j++) {
				randomGidrahs.add(gid);
			}
		}
		childNodes = element.getElementsByTagName("eolg");
		randomEOLGs = new ArrayList(childNodes.getLength());
		for (int i = 0; i < childNodes.getLength(); i++) {
			child = (Element) childNodes.item(i);
			tn = (Text) child.getFirstChild();
			randomEOLGs.add(tn.getData());
		}

		demoLevelLimit = XMLUtil.getInt(element, "demolevellimit");
	}

	/**
	 * Mode does creation
	 * @see com.shavenpuppy.jglib.Feature#doCreate()
	 */
	protected void doCreate() throws Exception {
		super.doCreate();
		
		timer = new Timer();
		
		if (gunner != null) {
			gunnerFeature = (GidrahFeature) Resources.get(gunner);
		}

		// Load hiscores
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		ObjectInputStream ois = null;
		try {
			// A missing file gives an empty ten-entry table. A read or cast failure also replaces
			// the stored table with an empty one. The streams are then closed from the outermost
			// inward.
			File hiScoreFile = new File(hiscoreFile);	// Check that the file exists first
			if (!hiScoreFile.exists()) {
				hiscores = new StandardHiScoreTable(10);	// ten entries
			} else {
				fis = new FileInputStream(hiscoreFile);
				bis = new BufferedInputStream(fis);
				ois = new ObjectInputStream(bis);
				hiscores = (StandardHiScoreTable) ois.readObject();
			}
		} catch (Exception e) {
			hiscores = new StandardHiScoreTable(10);
		} finally {
			try {
				if (ois != null) {
					ois.close();
				}
			} catch (Exception e) {
				// OK to ignore this exception
			}
			try {
				if (bis != null) {
					bis.close();
				}
			} catch (Exception e) {
				// OK to ignore this exception				
			}
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
				// OK to ignore this exception				
			}
		}
	}
	
	/**
	 * @see com.shavenpuppy.jglib.Feature#doDestroy()
	 */
	protected void doDestroy() {
		super.doDestroy();
	
		gunnerFeature = null;
		hiscores = null;
	}
	
	// == Collision handling ==
	
	/**
	 * Laser hits a blob
	 */
	public void handleCollision(Laser.Collider laser, Blob blob) {
		if (!blobsImmune) {
			laser.fade();
		}
	}

	/**
	 * Player hits a bullet
	 */
	public void handleCollision(Player.Collider player, Bullet bullet) {
		
		if (player.isInvulnerable()) {
			return;
		}
		
		// Only if shield on...
		if (player.isShieldUp()) {
			// A bullet always costs 5 shield, while a gidrah costs its hit points.
			player.useShields(5);
			player.spawnRicochet();
			return;
		}
		
		// Developer mode only skips the kill. Shields are still drained when up.
		if (Game.developer) {
			return;
		}
		
		player.kill();
	}

	/**
	 * Player hits a gidrah
	 */
	public void handleCollision(Player.Collider player, Gidrah gidrah) {
		
		if (player.isInvulnerable()) {
			return;
		}
		
		// Only if shield on...
		if (player.isShieldUp()) {
			player.useShields(gidrah.getHitPoints());
			player.spawnRicochet();
			return;
		}
		
		if (Game.developer) {
			return;
		}
		
		player.kill();
	}

	/**
	 * Gidrah hit the player's shield bubble
	 */
	public void handleCollision(Gidrah.Collider gidrah, Player player) {
		if (player.isShieldUp()) {
			gidrah.kill();
		}
	}
	
	/**
	 * Laser hits a blob
	 */
	public void handleCollision(Blob.Collider blob, Laser laser) {
		if (!blobsImmune) {
			blob.kill();
		}
	}
	
	/**
	 * Bullet hit the player's shield bubble
	 */
	public void handleCollision(Bullet.Collider bullet, Player player) {
		bullet.remove();
	}

	/**
	 * Laser hits a gidrah
	 */
	public void handleCollision(Gidrah.Collider gidrah, Laser laser) {
		gidrah.damage(laser.getDamage(), laser.getPosition().getX(), laser.getPosition().getY());
	}

	/**
	 * Laser hits a gidrah
	 */
	public void handleCollision(Laser.Collider laser, Gidrah gidrah) {
		score.incHits();
		laser.fade();
	}

	/**
	 * Is checkpoint?
	 */
	public boolean isCheckPointLevel() {
		// Levels 0, 5, 10 and so on are checkpoints.
		if (getCurrentLevel() % 5 == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isUnlocked() {
		if (unlockKey == null) {
			return true;
		}

		// The class is looked up once and cached. It selects the preferences node for this
		// package, which unlock writes and isUnlocked reads.
		Class c = modeClass;
		if (c == null) {
			try {
				c = Class.forName("xap.modes.standard.StandardGameModeFeature");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			modeClass = c;
		}

		Preferences prefs = Preferences.userNodeForPackage(c);
		return prefs.getBoolean(unlockKey, false);
	}
	
	public void unlock() {
		if (unlockKey == null) {
			return;
		}

		Class c = modeClass;
		if (c == null) {
			try {
				c = Class.forName("xap.modes.standard.StandardGameModeFeature");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			modeClass = c;
		}

		Preferences prefs = Preferences.userNodeForPackage(c);
		prefs.putBoolean(unlockKey, true);
		try {
			LabelEffect.spawn(
					FPMath.fpValue(400), FPMath.fpValue(400), 
					0, 0, 
					(GLFont) Resources.get("impact-plain-24.glfont"), 
					(ColorSequenceResource) Resources.get("unlock.colorseq"), 
					getDisplay() + " game mode unlocked!", 
					true);
		} catch (Exception e) {
			Game.handleException(e);
		}
	}
	
	/**
	 * Get the current level's background
	 */
	public GLRenderable getCurrentBackground() {
		if (level != null) {
			return level.getBackground();
		} else {
			return null;
		}
	}
	
	/**
	 * Is it difficult?
	 */
	public boolean isDifficult() {
		// Levels 4, 9, 14 and so on, the ones just before each checkpoint, are always difficult.
		return  getCurrentLevel() > getDifficultyLevel()
			|| getCurrentLevel() % 5 == 4;
	}

	/**
	 * @see xap.GameMode#onBlobDeath(xap.Blob)
	 */
	public void onBlobDeath(Blob blob) {
		if (blob.isCaptured()) {
			score.incBungles();
		} else {
			score.incMurders();
		}
	}

	/**
	 * @see xap.GameMode#onBlobRelease(xap.Blob)
	 */
	public void onBlobRelease(Blob blob) {
		score.incStyle();
	}

	/**
	 * @see xap.GameMode#onBlobRescue(xap.Blob)
	 */
	public void onBlobRescue(Blob blob) {
		score.incRescues();
	}

	/**
	 * Fluffy bonus!
	 */
	public void onBlobBonus() {
		score.incFluffies();
	}
	
	/**
	 * Start a new game
	 */
	public void onNewGame() throws Exception {
		super.onNewGame();
		// hiscores and the timer only exist after create.
		if (!isCreated()) {
			create();
		}
		
		score = new StandardScore(Game.getRegistrationDetails(), getMode());
		lastExtraLife = 0;
		lastExtraSmart = 0;
		extraLifeDue = false;
		extraSmartBombDue = false;
		newPowerupDue = false;
		// The first random powerup becomes due once the score exceeds powerupDue.
		lastPowerup = powerupDue;
		
		// The timer measures only live play. It pauses on player death and level end, and resumes
		// when the player spawns.
		timer.reset();
		timer.resume();
	}
	
	/**
	 * Start a new level 
	 */
	public void onNewLevel() throws Exception {
		super.onNewLevel();
		
		score.setLevel (getCurrentLevel());
		
		// Reaching completionLevel unlocks the named mode once. Later levels skip it because it is
		// already unlocked.
		if (getCurrentLevel() >= completionLevel && completionUnlocks != null) {
			GameMode unlockedMode = (GameMode) Resources.get(completionUnlocks);
			if (!unlockedMode.isUnlocked()) {
				unlockedMode.unlock();
			}
		}
		
		// The level waits 240 ticks of the counter before it first ticks. Powerups still spawn
		// during that lead-in.
		tick = -240;

		// Construct the level
		int n = getCurrentLevel();
		// Levels beyond the listed ones are generated. Heartbeats cycle by level, so with 3
		// heartbeats level 7 uses index 1.
		if (n >= levels.size()) {
			String heartbeat = (String) heartbeats.get(n % heartbeats.size());
			level = StandardLevelResource.createRandomLevel(n, heartbeat, bubbles, randomEOLGs, this);
		} else {
			level = (Level) Resources.get((String) levels.get(n));
		}
		
		level.begin();
	}

	/**
	 * Finished
	 */
	public void onEndGame() throws Exception {
		super.onEndGame();
		
		// Each second of unpaused timer time requires 50 ticks of recorded score time, so 120 s
		// needs 6000. A score with less recorded time is invalidated before it reaches the hiscore
		// table.
		float requiredTicks = 50f * timer.getTime();
		if (score.getTime() < requiredTicks) {
			invalidateScore();
		}
		
		// Ticks are kept under the xap.Game package node, not the mode's node.
		Class c = gameClass;
		if (c == null) {
			try {
				c = Class.forName("xap.Game");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			gameClass = c;
		}

		Preferences prefs = Preferences.userNodeForPackage(c);
		int tix = prefs.getInt("tix", 0);
		// Integer division: 6000 ticks adds 100 to the stored total, and anything under 60 adds
		// nothing.
		tix += score.getTime() / 60;
		prefs.putInt("tix", tix);
		submitHiScore();		
	}
	
	/**
	 * Finished
	 */
	public void onEndLevel() throws Exception {
		level.finish();
		timer.pause();
	}

	/**
	 * Player died
	 */
	public void onPlayerDeath() throws Exception {
		timer.pause();
	}
	
	/**
	 * Player spawned
	 */
	public void onPlayerSpawn() throws Exception {
		timer.resume();
	}
	
	/**
	 * Invalidate current score
	 */
	public void invalidateScore() {
		score.invalidate();
	}

	/**
	 * Display stats
	 */
	public void displayStats(GameMode.StatsDisplay display) {
		super.displayStats(display);
		display.setScore(score.getScore());
	}
	
	/**
	 * Tick
	 */
	public boolean tick() {
		
		// The counter advances even on the frame that sees the level finished.
		tick += Game.getOptions().getTicksPerFrame();
		score.addTime(Game.getOptions().getTicksPerFrame());

		if (level.isFinished()) {
			return false;
		}
		
		try {
			// Spawn powerups when necessary
			if (extraLifeDue) {
				extraLifeDue = false;
				((PowerupFeature) Resources.get("extralife.powerup")).spawn();
			}
			if (extraSmartBombDue) {
				extraSmartBombDue = false;
				((PowerupFeature) Resources.get("extrasmartbomb.powerup")).spawn();
			}
			if (newPowerupDue) {
				newPowerupDue = false;
				PowerupFeature randomPowerup;
				// Weight our choice based on the player's situation
				if (BlobFeature.getNumBlobs() <= 1 && Math.random() < .5) {
					randomPowerup = (PowerupFeature) Resources.get("extrablob.powerup"); 
				} else if (Game.getPlayer().isShieldEmpty() && Math.random() < .5) {
					randomPowerup = (PowerupFeature) Resources.get("powerupshield.powerup");
				} else if (Game.getPlayer().isPathetic() && Math.random() < 0.5) {
					randomPowerup = PowerupFeature.getRandomGunPowerup();
				} else {
					randomPowerup = PowerupFeature.getRandomPowerup();
				}
				randomPowerup.spawn();
			}
		} catch (Exception e) {
			Game.handleException(e);
		}

		// Not yet started?
		if (tick < 0) {
			return true;
		}
		
		// Tick level
		level.tick ();

		// Should we release gunner?
		int extraTime = isDifficult() ? 60 * 60 : 0;
		int wga = whenGunnerArrives();
		if (gunnerFeature != null && wga != -1 && tick > extraTime + wga) {
			// The next gunner is scheduled by winding tick back instead of resetting it, so any
			// overshoot carries over. The step shrinks by 25 ticks per level down to a floor of
			// 600. For example, level 8 gives max(600, 1200 - 200) = 1000, and level 24 or higher
			// always gives 600.
			Gunner gunner = (Gunner) gunnerFeature.spawn();
			gunner.hatch();
			
			// Shorter delays with increasing level - backs off linearly
        	tick -= Math.max(10 * 60, 20 * 60 - Game.getGameMode().getCurrentLevel() * 25);
		}

		return true;
	}

	/**
	 * Submit the hiscore
	 * @throws Exception if an error occurs
	 */
	private void submitHiScore() throws Exception {
		
		// A zero score records nothing and shows no dialogs.
		if (score.getScore() == 0) {
			return;
		}

		new Submission (this);

	}

	private int whenGunnerArrives() {
		int level = getCurrentLevel();
		// -1 means no gunner on this level. Level 0 with a zero difficulty offset never gets one.
		if (level + Game.getGameMode().getDifficultyOffset() == 0) {
			return -1;
		} else if (level < getDifficultyLevel()) {
			return gunnerArrivalTime;
		} else {
			// Past the difficulty level, the arrival time drops by gunnerDifficulty per level and
			// is clamped to minGunnerArrivalTime. For example, with 3000, 100 and a difficulty
			// level of 5, level 8 gives 3000 - 300 = 2700.
			return Math.max(minGunnerArrivalTime, gunnerArrivalTime - gunnerDifficulty * (level - getDifficultyLevel()));
		}
	}

	/**
	 * Add score 
	 */
	public void addScore(int points) {
		score.addScore(points);

		// Extra life?
		int currentScore = score.getScore();
		// lastExtraLife advances by one per call. If one addScore crosses two thresholds, the
		// second life becomes due on a later call. The due flag is a boolean, so several awards
		// before the next tick collapse into one spawn.
		int nextExtraLife = currentScore / extraLife; 
    	if (nextExtraLife > lastExtraLife) {
			extraLifeDue = true;
			lastExtraLife++;
		}
    	
    	// Extra smart bomb ?
    	int nextExtraSmart = currentScore / extraSmartBomb;
    	if (nextExtraSmart > lastExtraSmart) {
    		extraSmartBombDue = true;
    		lastExtraSmart++;
    	}
    	
    	// Powerup?
    	if (currentScore > lastPowerup) {
    		newPowerupDue = true;
    		// Each new threshold is further away on later levels. For example, powerupDue 5000 at
    		// level 4 moves it up by 6000.
    		lastPowerup += powerupDue + Game.getCurrentLevel() * 250;
    	}
	}

	/**
	 * Get the score struct
	 * @return a Score
	 */
	public Score getScore() {
		return score;
	}
	
	/**
	 * Get a random gidrah feature
	 * @return the name of a gidrah
	 */
	String getRandomGidrahFeature() {
		String gidrah = null;
		int minLevel = 0;
		
		// Entries repeat by their freq, so eligible gidrahs are picked in proportion to freq. At
		// least one entry must have a minlevel at or below the current level for this loop to end.
		do {	// Try and match a gidrah with minlevel <= current level
		
			int idx = Util.random(0, randomGidrahs.size() - 1);
			gidrah = (String) randomGidrahs.get(idx);
			minLevel = ((Integer) minLevelMap.get(gidrah)).intValue();
		
		} while (minLevel > getCurrentLevel()); 
		
		return gidrah;
	}

	/**
	 * Validate the next level
	 * @return true if allowed
	 */
	public boolean checkNextLevel() {
		// Unregistered players stop at demoLevelLimit.
		if (getCurrentLevel() >= demoLevelLimit && !Game.isRegistered()) {
			Game.endDemo();
			return false;
		}
		return true;
	}

	/**
	 * @see xap.GameMode#getHiScoreComponent()
	 */
	public xap.gui.Component getHiScoreComponent() {
		try {
			if (!isCreated()) {
				create();
			}
			StandardHiScoreComponent c = new StandardHiScoreComponent();
			hiscores.display (c, StandardHiScoreComponent.MAX_SCORES);
			return c;
		} catch (Exception e) {
			Game.handleException(e);
			return null;
		}
	}

	/**
	 * @see GameMode#isUsingAutoShield()
	 */
	public boolean isUsingAutoShield() {
		switch (autoShields) {
			case STATE_TRUE:
				return true;
	
			case STATE_FALSE:
				return false;
	
			default:
			case STATE_UNSET:
				return Bindings.getAutoShield();
		}
	}

	/**
	 * @see GameMode#isUsingAutoSmartbomb()
	 */
	public boolean isUsingAutoSmartbomb() {
		switch (autoSmarts) {
			case STATE_TRUE:
				return true;
	
			case STATE_FALSE:
				return false;
	
			default:
			case STATE_UNSET:
				return Bindings.getAutoSmartBomb();
		}
	}
}
