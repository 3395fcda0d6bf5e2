package xap.features;

import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.util.XMLUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import xap.Feature;
import xap.Game;
import xap.GameEventListener;
import xap.GameMode;
import xap.Player;
import xap.Ticked;
import xap.Ticker;

/**
 * GameMode Feature
 */
public abstract class GameModeFeature extends Feature implements GameMode, Ticked {
	public static final long serialVersionUID = 1L;

	/**
	 * Registers a ticker that ticks the current game mode
	 */
	static {
		// The ticker is registered only if the game is already running when this class is first
		// loaded. Each tick goes to whichever mode Game currently holds, not to this instance.
		if (Game.isRunning()) {
			Ticker.register(new Ticked() {
				public boolean tick() {
					Game.getGameMode().tick();
					return true;
				}
			});
		}
	}
	
	/** The list of game modes */
	static final ArrayList allGameModes = new ArrayList(4);
	
	/** Game Event Listeners */
	private final static ArrayList gameEventListeners = new ArrayList();
	
	/** The game mode chosen last */
	static GameMode lastChosenMode;

	/**
	 * Registration sets this and deregistration clears it. If several modes are marked default,
	 * the last one registered wins, and deregistering any of them clears it.
	 */
	private static GameModeFeature defaultGameModeFeature;
	
	/** Initial lives */
	private int initialLives;
	
	/** Initial smartbombs */
	private int initialSmartbombs;

	/** Initial shields */
	private int initialShields;
	
	/** The difficulty level */
	private int difficultyLevel;
	
	/** The difficulty offset */
	private int difficultyOffset;
	
	/** The mode */
	private int mode;
	
	/** Whether it needs to be unlocked */
	private boolean needsUnlock;
	
	/** How many levels there are in the mode */
	private int numberOfLevels;
	
	/** The string to display */
	private String display;
	
	/** The list of features */
	private ArrayList features;
	
	/** Is this the default? */
	private boolean isDefault;
	
	/** Whether the game is over */
	private transient boolean gameIsOver;
	
	/** The level number (in the mode) */
	private transient int level;
	
	/**
	 * Constructor
	 * @param name
	 */
	public GameModeFeature(String name) {
		super(name);
	}

	/**
	 * Deregister
	 */
	public void deregister() {
		super.deregister();
		allGameModes.remove(this);
		if (isDefault)
			defaultGameModeFeature = null;
	}


	/**
	 * Load from XML
	 * @param element
	 * @throws Exception
	 */
	public void load(Element element, Resource.Loader loader) throws Exception {
		super.load(element, loader);
		
		mode = XMLUtil.getInt(element, "mode");		
        initialLives = XMLUtil.getInt(element, "initiallives");
        initialSmartbombs = XMLUtil.getInt(element, "initialsmartbombs");
        initialShields = XMLUtil.getInt(element, "initialshields");
        difficultyLevel = XMLUtil.getInt(element, "difficultylevel");
        // Only difficultyoffset (0) and default (false) have fallbacks here; the other attributes
        // are read without one.
        difficultyOffset = XMLUtil.getInt(element, "difficultyoffset", 0);
        needsUnlock = XMLUtil.getBoolean(element, "needsunlock");
        numberOfLevels = XMLUtil.getInt(element, "numberoflevels");
        display = XMLUtil.getString(element, "display");
        isDefault = XMLUtil.getBoolean(element, "default", false);
        
        // getElementsByTagName matches "feature" elements at any depth, not just direct children.
        // At least one is required.
        NodeList childNodes = element.getElementsByTagName("feature");
        if (childNodes.getLength() == 0) {
        	throw new Exception(this + " has no Features!");
        } else {
        	features = new ArrayList(childNodes.getLength());
        	for (int i = 0; i < childNodes.getLength(); i++) {
        		Element node = (Element) childNodes.item(i);
        		// The first child must be a text node holding a resource name. Names are stored
        		// and resolved through Resources.get again on every event.
        		Text tn = (Text) node.getFirstChild();
        		if (tn == null) {
        			throw new Exception("Blank feature specified in " + this);
        		} else {
        			features.add(tn.getData());
        		}
        	}
        }
	}

	/**
	 * Register
	 */
	public void register() {
		super.register();
		// Registration order matters: Chooser lists the modes in reverse of this order.
		allGameModes.add(this);
		if (isDefault)
			defaultGameModeFeature = this;
	}

	/**
	 * @return all the game modes
	 */
	public static List getAllGameModes() {
		// This is the live registry list itself, so changes to it affect every caller.
		return allGameModes;
	}
	
	/**
	 * Begins a new game by opening the game mode chooser
	 * @throws Exception
	 */
	public static void beginNewGame() throws Exception {
		new Chooser().open();
	}

	
	/**
	 * @return the Initial Shields
	 */
	public int getInitialShields() {
		return initialShields;
	}


	/**
	 * @return the difficulty level
	 */
	public int getDifficultyLevel() {
		return difficultyLevel;
	}


	/** 
	 * @return Returns the difficulty offset.
	 */
	public int getDifficultyOffset() {
		return difficultyOffset;
	}
	
	/** 
	 * @return Returns the mode.
	 */
	public int getMode() {
		return mode;
	}


	/** 
	 * @return Returns whether needs unlock.
	 */
	public boolean needsUnlock() {
		return needsUnlock;
	}


	/** 
	 * @return Returns the numberOfLevels.
	 */
	public int getNumberOfLevels() {
		return numberOfLevels;
	}


	/** 
	 * @return Returns the display.
	 */
	public String getDisplay() {
		return display;
	}


	/* (non-Javadoc)
	 * @see xap.GameMode#onNewGame()
	 */
	public final void doNewGame() throws Exception {
		// Hook order for every event: this mode's own handler, then global listeners in the order
		// they were added, then the XML features in file order.
		onNewGame();
		
		// Starts at -1 because doNewLevel's onNewLevel increments before the first level, so the
		// first level is 0.
		level = -1;

		// The size is re-read on each pass, so a listener added during dispatch is called in the
		// same pass.
		for (int i = 0; i < gameEventListeners.size(); i ++) {
			GameEventListener feature = (GameEventListener) gameEventListeners.get(i);
			feature.onNewGame();
		}
		
		for (Iterator i = features.iterator(); i.hasNext(); ) {
			String featureName = (String) i.next();
			Feature feature = (Feature) Resources.get(featureName);
			feature.onNewGame();
		}	
		
		doNewLevel();
	}

	/* (non-Javadoc)
	 * @see xap.GameMode#onNewLevel()
	 */
	public final void doNewLevel() throws Exception {
		// If the subclass refuses the next level, no level events fire and the level number is not
		// advanced. The game ends instead.
		if (checkNextLevel()) {
			onNewLevel();

			for (int i = 0; i < gameEventListeners.size(); i ++) {
				GameEventListener feature = (GameEventListener) gameEventListeners.get(i);
				feature.onNewLevel();
			}
			
			for (Iterator i = features.iterator(); i.hasNext(); ) {
				String featureName = (String) i.next();
				Feature feature = (Feature) Resources.get(featureName);
				feature.onNewLevel();
			}
		} else {
			doGameOver();
		}
	}

	/** Check to see if we can start the next level... pass or game over otherwise */
	public abstract boolean checkNextLevel();
	
	/* (non-Javadoc)
	 * @see xap.GameMode#onEndGame()
	 */
	public final void doEndGame() throws Exception {
		onEndGame();
		for (int i = 0; i < gameEventListeners.size(); i ++) {
			GameEventListener feature = (GameEventListener) gameEventListeners.get(i);
			feature.onEndGame();
		}
		
		for (Iterator i = features.iterator(); i.hasNext(); ) {
			String featureName = (String) i.next();
			Feature feature = (Feature) Resources.get(featureName);
			feature.onEndGame();
		}	
	}

	/* (non-Javadoc)
	 * @see xap.GameMode#onEndLevel()
	 */
	public final void doEndLevel() throws Exception {
		onEndLevel();
		for (int i = 0; i < gameEventListeners.size(); i ++) {
			GameEventListener feature = (GameEventListener) gameEventListeners.get(i);
			feature.onEndLevel();
		}
		
		for (Iterator i = features.iterator(); i.hasNext(); ) {
			String featureName = (String) i.next();
			Feature feature = (Feature) Resources.get(featureName);
			feature.onEndLevel();
		}	
	}

	/* (non-Javadoc)
	 * @see xap.GameMode#onGameOver()
	 */
	public final void doGameOver() throws Exception {
		onGameOver();
		for (int i = 0; i < gameEventListeners.size(); i ++) {
			GameEventListener feature = (GameEventListener) gameEventListeners.get(i);
			feature.onGameOver();
		}
		
		for (Iterator i = features.iterator(); i.hasNext(); ) {
			String featureName = (String) i.next();
			Feature feature = (Feature) Resources.get(featureName);
			feature.onGameOver();
		}	
	}

	/* (non-Javadoc)
	 * @see xap.GameMode#onPlayerDeath()
	 */
	public final void doPlayerDeath() throws Exception {
		onPlayerDeath();
		for (int i = 0; i < gameEventListeners.size(); i ++) {
			GameEventListener feature = (GameEventListener) gameEventListeners.get(i);
			feature.onPlayerDeath();
		}
		
		for (Iterator i = features.iterator(); i.hasNext(); ) {
			String featureName = (String) i.next();
			Feature feature = (Feature) Resources.get(featureName);
			feature.onPlayerDeath();
		}	
	}

	/* (non-Javadoc)
	 * @see xap.GameMode#onPlayerSpawn()
	 */
	public final void doPlayerSpawn() throws Exception {
		onPlayerSpawn();
		for (int i = 0; i < gameEventListeners.size(); i ++) {
			GameEventListener feature = (GameEventListener) gameEventListeners.get(i);
			feature.onPlayerSpawn();
		}
		
		for (Iterator i = features.iterator(); i.hasNext(); ) {
			String featureName = (String) i.next();
			Feature feature = (Feature) Resources.get(featureName);
			feature.onPlayerSpawn();
		}	
	}

	/* (non-Javadoc)
	 * @see xap.GameMode#onIntermission()
	 */
	public final void doIntermission() throws Exception {
		onIntermission();
		for (int i = 0; i < gameEventListeners.size(); i ++) {
			GameEventListener feature = (GameEventListener) gameEventListeners.get(i);
			feature.onIntermission();
		}
		
		for (Iterator i = features.iterator(); i.hasNext(); ) {
			String featureName = (String) i.next();
			Feature feature = (Feature) Resources.get(featureName);
			feature.onIntermission();
		}	
	}

	/* (non-Javadoc)
	 * @see xap.GameMode#onLastBlobDeath()
	 */
	public final void doLastBlobDeath() throws Exception {
		onLastBlobDeath();
		for (int i = 0; i < gameEventListeners.size(); i ++) {
			GameEventListener feature = (GameEventListener) gameEventListeners.get(i);
			feature.onLastBlobDeath();
		}
		
		for (Iterator i = features.iterator(); i.hasNext(); ) {
			String featureName = (String) i.next();
			Feature feature = (Feature) Resources.get(featureName);
			feature.onLastBlobDeath();
		}	
	}

	/* (non-Javadoc)
	 * @see xap.GameMode#initialize(xap.Player.Initializer)
	 */
	public void initialize(Player.Initializer playerFeature) {
		// Only lives and smartbombs are passed to the player here.
		playerFeature.beginNewGame(initialLives, initialSmartbombs);
	}

	/* (non-Javadoc)
	 * @see xap.GameMode#isGameOver()
	 */
	public boolean isGameOver() {
		return gameIsOver;
	}
	
	/* (non-Javadoc)
	 * @see xap.Feature#onGameOver()
	 */
	public void onGameOver() throws Exception {
		super.onGameOver();
		// Set after the base handler runs. doNewGame clears it again through onNewGame before any
		// listener sees the new game.
		gameIsOver = true;
	}
	
	/* (non-Javadoc)
	 * @see xap.Feature#onNewGame()
	 */
	public void onNewGame() throws Exception {
		super.onNewGame();
		gameIsOver = false;
	}
	
	/**
	 * Called at the beginning of each level; advances the level number.
	 */
	public void onNewLevel() throws Exception {
		super.onNewLevel();
		level ++;
	}
	
	/* (non-Javadoc)
	 * @see xap.GameMode#displayStats(xap.GameMode.StatsDisplay)
	 */
	public void displayStats(StatsDisplay display) {
		display.setLevelNumber(level);
	}
	
	/**
	 * @see xap.GameMode#getCurrentLevel()
	 */
	public int getCurrentLevel() {
		return level;
	}
	
	/**
	 * @see xap.GameMode#setCurrentLevel(int)
	 */
	public void setCurrentLevel(int level) throws Exception {
		// Ends the current level but does not start the next one. Storing one less lets the next
		// onNewLevel land on the requested number: setCurrentLevel(5) stores 4, and the next level
		// is 5.
		doEndLevel();
		this.level = level - 1;
	}
	
	
	/**
	 * @return Returns whether this is the default.
	 */
	public final boolean isDefault() {
		return isDefault;
	}
	
	/**
	 * Adds a game event listener.
	 * @param listener
	 */
	public static void addGameEventListener(GameEventListener listener) {
		// The listeners are shared by all modes. Adding one twice makes it fire twice, and each
		// remove takes out one occurrence.
		gameEventListeners.add(listener);
	}

	/**
	 * Removes a game event listener
	 * @param listener
	 */
	public static void removeGameEventListener(GameEventListener listener) {
		gameEventListeners.remove(listener);
	}
	
}
