/*
 * Defines a gidrah that moves in straight bursts and fires at random intervals. load reads speed,
 * burst length, shooting range and difficulty thresholds from the XML element, and doCreate
 * resolves the wobble animations that initSprite puts on each instance's sprites. Each
 * TringleInstance runs a two-phase state machine in doGidrahTick: THINKING picks a velocity and
 * falls straight into WOBBLING, which moves by that velocity until the burst runs out. Below the
 * difficulty thresholds, an instance moves at half speed for twice as long and waits twice as long
 * between shots.
 */
package xap.gidrahs;

import com.shavenpuppy.jglib.Resource.Loader;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.sprites.Animation;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.Util;
import com.shavenpuppy.jglib.util.XMLUtil;
import com.shavenpuppy.jglib.vector.Vector3i;

import org.w3c.dom.Element;

import xap.BattleZone;
import xap.Compass;
import xap.Game;

public class TringleFeature extends BasicGidrahFeature {
	public static final long serialVersionUID = 1L;
	
	/**
	 * Fixed-point value from FPMath.fpValue. Each instance copies it into its own speed field at
	 * birth, and that field hides this one inside TringleInstance.
	 */
	protected int speed;					// Resets to this every time we spawn
	private int duration;					// Number of frames to move in a direction

	private int minShootInterval;
	private int maxShootInterval;		
	private int difficultyFactor;			// Shoot interval shortens by this factor each level
	
	private String wobbleAnimation;
	private String wobbleShadowAnimation;

	private int moveSpeedDifficultyThreshold;
	private int shootSpeedDifficultyThreshold;
	
	private transient Animation wobbleAnimationResource;
	private transient Animation wobbleShadowAnimationResource;

	/**
	 * Constructor for TringleFeature
	 */
	public TringleFeature(String name) {
		super(name);
	}

	/**
	 * @see xap.gidrahs.BasicGidrahFeature#load(org.w3c.dom.Element, Loader)
	 */
	public void load(Element attributes, Loader loader) throws Exception {
		super.load(attributes, loader);
		
		minShootInterval = XMLUtil.getInt(attributes, "minshootinterval");
		maxShootInterval = XMLUtil.getInt(attributes, "maxshootinterval");
		difficultyFactor = XMLUtil.getInt(attributes, "difficultyfactor");
		wobbleAnimation = XMLUtil.getString(attributes, "wobbleanimation");
		wobbleShadowAnimation = XMLUtil.getString(attributes, "wobbleshadowanimation");
		speed = FPMath.fpValue(XMLUtil.getFloat(attributes, "speed"));
		duration = XMLUtil.getInt(attributes, "duration");
		
		moveSpeedDifficultyThreshold = XMLUtil.getInt(attributes, "movespeeddifficultythreshold");
		shootSpeedDifficultyThreshold = XMLUtil.getInt(attributes, "shootspeeddifficultythreshold");
	}

	protected EntityInstance doSpawn() {
		return new TringleInstance();
	}
	
	/**
	 * @see xap.gidrahs.BasicGidrahFeature#doCreate()
	 */
	protected void doCreate() throws Exception {
		super.doCreate();
		
		wobbleAnimationResource = (Animation) Resources.get(wobbleAnimation);
		wobbleShadowAnimationResource = (Animation) Resources.get(wobbleShadowAnimation);
	}

	/**
	 * @see xap.gidrahs.BasicGidrahFeature#doDestroy()
	 */
	protected void doDestroy() {
		super.doDestroy();

		wobbleAnimationResource = null;
		wobbleShadowAnimationResource = null;
	}

	/**
	 * Values for TringleInstance.phase. An int field defaults to 0, so a new instance's first tick
	 * is THINKING.
	 */
	private static final int THINKING = 0;
	private static final int WOBBLING = 1;
	
	public class TringleInstance extends BasicGidrahInstance {

		private int dx, dy;								// Our current speed
		private int shootTick;							// Countdown to next firing
		protected int speed;							// Our current speed
		private int moveDuration;						// Number of frames to wobble
		
		private int phase;
		 
		/**
		 * Field initializers run when the instance is constructed, so each adjust is fixed at 0 or
		 * 1 from the level at spawn. A value of 1 means level plus offset is below the threshold,
		 * and it is used as a shift amount.
		 */
		protected final int moveDifficultyAdjust = Game.getCurrentLevel() + 
		         Game.getGameMode().getDifficultyOffset() <
		         moveSpeedDifficultyThreshold ? 1 : 0;
		protected final int shootDifficultyAdjust = Game.getCurrentLevel() + 
		   	     Game.getGameMode().getDifficultyOffset() <
		   	     shootSpeedDifficultyThreshold ? 1 : 0;
		
		protected TringleInstance() {
			super();
		}

		protected void initSprite() {
			sprite.setAnimation(wobbleAnimationResource);
			shadowSprite.setAnimation(wobbleShadowAnimationResource);
			shadowSprite.setScale(FPMath.TWO);
		}
		
		protected void doGidrahTick() {
			super.doGidrahTick();
			
			switch (phase) {
			    case THINKING:
			    	
			    	// Choose a direction of movement

			    	int dir = Util.random(0, 3);
			    	int destx = 0;
			    	int desty = 0;
			    	
			    	// Check which side of the Game Area we are on
			    	
			    	if (position.getX() < 0) {
			    		dx = 1;
			    	} else if (position.getX() > BattleZone.FPWIDTH) {
			    		dx = -1;
			    	} else {
			    		dx = Compass.dx[(dir << 1) + 1];
			    	}
			    	if (position.getY() < 0) {
			    		dy = 1;
			    	} else if (position.getY() > BattleZone.FPWIDTH) {
			    		dy = -1;
			    	} else {
			    		dy = Compass.dy[(dir << 1) + 1];
			    	}			    
			    	
			    	// The burst length is duration shifted down by the speed shift, then doubled
			    	// when moveDifficultyAdjust is 1; for example, duration 40, shift 1 and adjust
			    	// 1 give 20, then 40 frames. It must come out at least 1, since WOBBLING ends
			    	// the burst only when the count reaches exactly 0.
			    	moveDuration = duration >> Game.getOptions().getSpeedShift();
			    	moveDuration <<= moveDifficultyAdjust;
			    	
			    	// Assume each point on the Compass is 1 unit away from the origin. So, they are the normalized vectors.
			    	dx *= speed << Game.getOptions().getSpeedShift();
			    	dy *= speed << Game.getOptions().getSpeedShift();
			    	
			    	// Halving the velocity while moveDuration is doubled keeps a burst's distance
			    	// about the same at low difficulty.
			    	dx >>= moveDifficultyAdjust;
			    	dy >>= moveDifficultyAdjust;
			    	
			    	phase = WOBBLING;
			    	velocity.set(dx, dy, 0);
			    	
			        // Notice no break statement here!!
			    	
			    case WOBBLING:
			    	
			    	// Wobble along the current velocity
			    	
			    	Vector3i.add(position, velocity, position);
			    	
			    	moveDuration--;
			    	if (moveDuration == 0) {
			    		phase = THINKING;
			    	}
			    	
			    	break;
			    	
			    default:
			    	
			    	assert false;			    	
			}
						
			sprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
			shadowSprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
			shootTick--;
			if (shootTick <= 0) {
				fire();
				// The next interval is a random value between minShootInterval and the
				// level-scaled maximum, shifted down by the speed shift and doubled when
				// shootDifficultyAdjust is 1.
				shootTick = Util.random(minShootInterval, getMaxShootInterval()) >> Game.getOptions().getSpeedShift();
				shootTick <<= shootDifficultyAdjust;
			}			
		}

		/**
		 * Below the game mode's difficulty level, the full maxShootInterval applies. After that,
		 * each further level takes difficultyFactor off, floored at half. For example, with max
		 * 200, difficulty level 5 and factor 20, level 9 gives 120 and level 12 gives max(100, 60)
		 * = 100.
		 */
		private int getMaxShootInterval() {
	    	int level = Game.getCurrentLevel();
	    	if (level < Game.getGameMode().getDifficultyLevel()) {
				return maxShootInterval;
			} else {
				return Math.max(maxShootInterval >> 1, maxShootInterval - (level - Game.getGameMode().getDifficultyLevel()) * difficultyFactor);
			}
		}

		protected void doGidrahBirth() {
			// The first countdown uses the raw min to max range, with no speed shift or difficulty
			// adjust, unlike the later resets in doGidrahTick.
			shootTick = Util.random(minShootInterval, maxShootInterval);
			speed = TringleFeature.this.speed;
		}

		/**
		 * @see xap.gidrahs.BasicGidrahFeature.BasicGidrahInstance#doResIn()
		 */
		protected void doResIn() {
			randomLocation(position);
		}
	}
}
