package xap.modes.standard;

import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.Resource.Loader;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.openal.ALBuffer;
import com.shavenpuppy.jglib.opengl.GLFont;
import com.shavenpuppy.jglib.opengl.GLRenderable;
import com.shavenpuppy.jglib.resources.ColorSequenceResource;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.Util;
import com.shavenpuppy.jglib.util.XMLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import xap.Game;
import xap.Level;
import xap.effects.LabelEffect;
import xap.features.BackgroundFeature;
import xap.features.GidrahFeature;
import xap.features.PowerupFeature;

/**
 * A specific level at the begin/end of which something happens.
 */
public class StandardLevelResource extends Resource implements Level {
	
	public static final long serialVersionUID = 1L;
	
	/** Attack waves in this level */
	private ArrayList attackWaves = new ArrayList(4);
	
	/** Heartbeat for this level */
	private String heartbeat;

	/** Background for this level */
	private String background;

	/** Level strap */
	private String strap;
	
	/** Current wave */
	private transient int currentWave = 0;

	/** True if the level has ended */
	private transient boolean levelEnded;
	
	/** Background to use */
	private transient BackgroundFeature backgroundFeature;
	
	/** Heartbeat to play */
	private transient ALBuffer heartbeatBuffer;

	/** Tick */
	private transient int tick;

	/** Colour sequence for the level begin labels */
	private transient ColorSequenceResource levelBeginColorSeq;

	/** Maps child tags to attack wave classes */
	private static final HashMap waveTagMap = new HashMap();
	
	static Class attackWaveClass;
	static {
		try {
			// Maps the "attackwave" child tag to StandardAttackWave. The class object is looked up
			// once and cached in attackWaveClass.
			waveTagMap.put("attackwave", attackWaveClass != null ? attackWaveClass : (attackWaveClass = Class.forName("xap.modes.standard.StandardAttackWave")));
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	
	/** Standard level strap */
	private static final String DEFAULT_STRAP = "Prepare to Battle!";
	
	/** Max time gap between waves */
	private static final int WAVE_ARRIVES = 1000;
	
	/** Min time gap between waves */
	private static final int MIN_WAVE_ARRIVES = 800;
	
	/** Reduction of the wave gap per level above the difficulty level */
	private static final int WAVE_DIFFICULTY = 10;
	
	/**
	 * Constructor
	 */
	private StandardLevelResource() {
		super();
	}


	/**
	 * Constructor 
	 */
	public StandardLevelResource(String name) {
		super(name);
	}

	/**
	 * @see com.shavenpuppy.jglib.Resource#load(org.w3c.dom.Element, com.shavenpuppy.jglib.Resource.Loader)
	 */
	public void load(Element element, Loader loader) throws Exception {
		super.load(element, loader);

		// The tag map must be pushed before the children are loaded so "attackwave" elements
		// resolve. popMap sits in finally to keep the loader's map stack balanced when a child
		// or an attribute fails.
		loader.pushMap(waveTagMap);
		try {
			heartbeat = XMLUtil.getString(element, "heartbeat", "heartbeat.buffer");
			background = XMLUtil.getString(element, "background");
			strap = XMLUtil.getString(element, "strap", DEFAULT_STRAP);
			
			NodeList childTagList = element.getChildNodes();
			for (int i = 0; i < childTagList.getLength(); i++) {
				if (childTagList.item(i) instanceof Element) {
					Element childElement = (Element) childTagList.item(i);
					Resource childResource = loader.load(childElement);
					// Any child element that does not load as an attack wave aborts loading the
					// whole level.
					if (!(childResource instanceof StandardAttackWave)) {
						throw new Exception("Only AttackWave resources are allowed inside a Level");
					}
					attackWaves.add(childResource);
				}
			}
		} finally {			
			loader.popMap();
		}
	}

	/**
	 * @see com.shavenpuppy.jglib.Resource#doCreate()
	 */
	protected void doCreate() throws Exception {
		super.doCreate();
		
		for (Iterator i = attackWaves.iterator(); i.hasNext(); ) {
			((StandardAttackWave) i.next()).create();
		}
		
		levelBeginColorSeq = (ColorSequenceResource) Resources.get("level_begin.colorseq");
	}

	/**
	 * @see com.shavenpuppy.jglib.Resource#doDestroy()
	 */
	protected void doDestroy() {
		super.doDestroy();
		
		heartbeatBuffer = null;
	}

	/**
	 * Generate a random level. 
	 * @param num
	 * @param heartbeat
	 * @param bubbles
	 * @param eolgs
	 * @param sgmf
	 * @return StandardLevelResource
	 */
	public static StandardLevelResource createRandomLevel(int num, String heartbeat, String bubbles, ArrayList eolgs, StandardGameModeFeature sgmf) throws Exception {
		// Create level parameters
		StandardLevelResource newLevel = new StandardLevelResource();
		newLevel.backgroundFeature = BackgroundFeature.createRandom();
		newLevel.strap = DEFAULT_STRAP;
		newLevel.heartbeat = heartbeat;
		
		// Create waves
		int numWaves = Math.min(8, 4 + num / 5);
		newLevel.attackWaves = new ArrayList(numWaves);
		for (int i = 0; i < numWaves; i++) {
			newLevel.attackWaves.add(createRandomAttackWave(bubbles, sgmf));
		}
		
		// Every fifth level (counting from zero) gets an EOLG!
		if (num % 5 == 4) {
			newLevel.attackWaves.add(createEOLGAttackWave(num, eolgs));
		}
		
		newLevel.create();
		
		return newLevel;
		
	}
	
	/**
	 * Create EOLG level
	 * @param level
	 * @param eolgs
	 * @return an attack wave
	 */
	public static StandardAttackWave createEOLGAttackWave(int level, ArrayList eolgs) {
		// With 20 levels per mode, levels 0 to 19 get one EOLG and levels 20 to 39 get two. eolgs
		// must not be empty, because the modulo below would divide by zero.
		final int numEolgs = level / Game.getGameMode().getNumberOfLevels() + 1;
		final ArrayList aliens = new ArrayList(numEolgs);
		// The first EOLG cycles with the level: level 9 with three EOLGs picks index 1. Any
		// further ones are chosen at random.
		int idx = (level / 5) % eolgs.size();
		for (int i = 0; i < numEolgs; i++) {
			aliens.add(eolgs.get(idx));
			idx = Util.random(0, eolgs.size() - 1);
		}
		return new StandardAttackWave(aliens, null);
	}
	
	
	/**
	 * Create random attack wave
	 * @param bubbles
	 * @param sgmf
	 */
	public static StandardAttackWave createRandomAttackWave(String bubbles, StandardGameModeFeature sgmf) {
		final ArrayList alien = new ArrayList(8);
		// Every random wave always holds eight gidrahs.
		for (int i = 0; i < 8; i++) {
			alien.add(sgmf.getRandomGidrahFeature());
		}
		
		return new StandardAttackWave(alien, bubbles);
		
	}
	
	public void begin() throws Exception {
		assert isCreated();
		
		currentWave = 0;
		levelEnded = false;
		
		if (Game.hasSound()) {
			Game.allocateBackgroundSound((ALBuffer) Resources.get("level_begin.buffer"), this);
			// The heartbeat buffer is looked up only once. doDestroy clears it so it is fetched
			// again after re-creation.
			if (heartbeatBuffer == null) {
				heartbeatBuffer = (ALBuffer) Resources.get(heartbeat);
			}
			Game.playMusic(heartbeatBuffer, 300);
		}

		// Starting at -1 means the first increment in tick begins wave 0. With no waves at all, -1
		// equals size-1, so the level counts as already on its last wave.
		currentWave = -1;
		
		// Random levels already carry a background feature. Loaded levels look it up by name here.
		if (backgroundFeature == null) {
			backgroundFeature = (BackgroundFeature) Resources.get(background);
		}
		
		LabelEffect.spawn(
				FPMath.fpValue(400), 
				FPMath.fpValue(36), 
				0, 
				FPMath.TWO << Game.getOptions().getSpeedShift(),
				(GLFont) Resources.get("impact-plain-24.glfont"), 
				levelBeginColorSeq, 
				"Level "+(Game.getCurrentLevel()+1),
				true
		);
		LabelEffect.spawn(
				FPMath.fpValue(400), 
				0, 
				0, 
				FPMath.TWO << Game.getOptions().getSpeedShift(),
				(GLFont) Resources.get("impact-plain-32.glfont"), 
				levelBeginColorSeq, 
				strap,
				true
		);
	}
	
	/**
	 * @see xap.Level#getBackground()
	 */
	public GLRenderable getBackground() {
		return backgroundFeature;
	}
	
	/**
	 * @see xap.Level#tick()
	 */
	public void tick() {
		assert !levelEnded;
		
		// The timer advances by ticks per frame, so the wave gap is measured in game ticks and
		// does not depend on the frame rate.
		tick += Game.getOptions().getTicksPerFrame();
		
		if (!isLastAttackWave()) {
			// The next wave begins early once 4 or fewer gidrahs remain, or when the gap has run
			// out. Either way the timer resets.
			if (GidrahFeature.getNumGidrahs() <= 4 || tick > whenNextWaveArrives()) {
				currentWave++;
				tick = 0;
				try {
					beginWave();
				} catch (Exception e) {
					Game.handleException(e);
				}
			}
		} else if (currentWave == attackWaves.size() - 1) {
			// The level ends only when all gidrahs and important powerups are gone. levelEnded
			// ensures doEndLevel runs once.
			if (GidrahFeature.getNumGidrahs() == 0 && PowerupFeature.getNumImportantPowerups() == 0 && !levelEnded) {
				levelEnded = true;
				try {
					Game.getGameMode().doEndLevel();
				} catch (Exception e) {
					Game.handleException(e);
				}
			}
		}
	}
	
	/**
	 * @return true if we're on the last attack wave
	 */
	private boolean isLastAttackWave() {
		if (currentWave == attackWaves.size() - 1) {
			return true;
		}
		return false;
	}
	
	/**
	 * Begin the next attack wave
	 */
	private void beginWave() throws Exception {
		StandardAttackWave wave = (StandardAttackWave) attackWaves.get(currentWave);
		if (!wave.isCreated()) {
			wave.create();
		}
		wave.spawnGidrahs();
	}
	
	/**
	 * @see xap.Level#isFinished()
	 */
	public boolean isFinished() {
		return levelEnded;
	}
	
	/**
	 * Compute the maximum time we should wait between waves
	 * @return number of ticks to the next wave
	 */
	private int whenNextWaveArrives() {
		final int currentLevel = Game.getGameMode().getCurrentLevel();
		final int difficulty = Game.getGameMode().getDifficultyLevel();
		if (currentLevel < difficulty) {
			return WAVE_ARRIVES;
		} else {
			// With difficulty 3 at level 13 the gap is 1000 - 10*10 = 900 ticks. The 800 floor is
			// reached 20 levels above the difficulty.
			return Math.max(MIN_WAVE_ARRIVES, WAVE_ARRIVES - WAVE_DIFFICULTY * (currentLevel - difficulty));
		}
	}

	/**
	 * @see xap.Level#finish()
	 */
	public void finish() {
		// tick asserts the level has not ended, so it must not be called after finish.
		levelEnded = true;
	}
}
