/*
 * Defines a gidrah type that drifts between random points at a constant speed, fires on a random
 * countdown, and from time to time stops to produce another gidrah. Each instance runs a two-phase
 * state machine in doGidrahTick. WOBBLING moves, shoots and counts down to creation; when creation
 * is due, it switches to the creation animations and to CREATING. CREATING waits for sprite event
 * 1, hatches a random encountered gidrah at the cloud's position, and returns to WOBBLING.
 * Interval ranges, speed and resource names come from XML in load; doCreate resolves the resources
 * and doDestroy clears them.
 */
package xap.gidrahs.full;

import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.openal.ALBuffer;
import com.shavenpuppy.jglib.sprites.Animation;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.Util;
import com.shavenpuppy.jglib.util.XMLUtil;
import com.shavenpuppy.jglib.vector.Vector3i;

import org.w3c.dom.Element;

import xap.Game;
import xap.Gidrah;
import xap.features.EncounterFeature;
import xap.features.EntityFeature;
import xap.features.GidrahFeature;
import xap.gidrahs.BasicGidrahFeature;

/**
 * A Cloud drifts about the field, firing at random intervals, and every so
 * often spawns a random encountered Gidrah.
 */
public class CloudFeature extends BasicGidrahFeature {
	
	public static final long serialVersionUID = 1L;
	
	// States
	private static final int WOBBLING = 0;
	private static final int CREATING = 1;
	
	private String wobblingAnimation;
	private String wobblingShadowAnimation;
	private String creationAnimation;
	private String creationShadowAnimation;
	private int minShootInterval;
	private int maxShootInterval;
	private int minCreateInterval;
	private int maxCreateInterval;
	private String soundEffect;
	private int speed;

	private transient Animation wobblingAnimationResource;
	private transient Animation wobblingShadowAnimationResource;
	private transient Animation creationAnimationResource;
	private transient Animation creationShadowAnimationResource;
	private transient ALBuffer soundEffectResource;
	
	/**
	 * One of these instances
	 */
	private class CloudInstance extends BasicGidrahInstance {
		/**
		 * Frames left until the current destination is reached; at zero or below a new destination
		 * is chosen. It starts at 0, so the first WOBBLING tick picks one if res-in has not.
		 */
		private int tick;
		private final Vector3i target = new Vector3i();
		/**
		 * Shooting and creation countdowns, both reduced each frame by the ticks-per-frame option.
		 */
		private int shootTick;
		private int createTick;
		/**
		 * Starts at 0, which is WOBBLING.
		 */
		private int phase;
		
		public CloudInstance() {
			shootTick = Util.random(minShootInterval, maxShootInterval);
			createTick = Util.random(minCreateInterval, maxCreateInterval);
		}

		protected void initSprite() {
			sprite.setAnimation(wobblingAnimationResource);
			shadowSprite.setAnimation(wobblingShadowAnimationResource);
			shadowSprite.setScale(FPMath.TWO);
		}
		
		protected void doGidrahTick() {
			super.doGidrahTick();
			
			switch (phase) {
			case WOBBLING:
				// Decremented once per frame, unlike the two countdowns below, which scale with
				// ticks per frame.
				tick --;
				if (tick <= 0) {
					chooseDestination();
				}
				
				// Moves by the velocity set in chooseDestination; no movement happens during
				// CREATING.
				Vector3i.add(position, velocity, position);
				
				// Attack
				shootTick -= Game.getOptions().getTicksPerFrame();
				// Example: with intervals 60 to 120 and 2 ticks per frame, a draw of 90 fires
				// after 45 frames, and then a new interval is drawn.
				if (shootTick <= 0) {
					fire();
					shootTick = Util.random(minShootInterval, maxShootInterval);
				}
				
				// Spawn a gidrah
				if (createTick > 0) {
					// Only counted down while positive, so once due it stays at or below zero, and
					// creation waits until fewer than 32 gidrahs are active.
					createTick -= Game.getOptions().getTicksPerFrame();
				}
				if (createTick <= 0 && GidrahFeature.getNumActiveGidrahs() < 32) {
					// soundEffectResource is only loaded when Game.hasSound() is true and is null
					// otherwise.
					Game.allocateSound(soundEffectResource, position, null, this);
					sprite.setAnimation(creationAnimationResource);
					shadowSprite.setAnimation(creationShadowAnimationResource);
					// The next creation countdown is drawn now, so it starts counting once the
					// cloud is back in WOBBLING.
					createTick = Util.random(minCreateInterval, maxCreateInterval);
					phase = CREATING;
				}
				sprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
				shadowSprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
				break;
			case CREATING:
				// The creation animation signals through sprite events: 0 means keep waiting in
				// place, and 1 means produce the gidrah.
				switch (sprite.getEvent()) {
				case 0:
					sprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
					shadowSprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
					break;
				case 1:
					// Clearing the event first stops the same signal being handled again on a
					// later tick.
					sprite.setEvent(0);
					try {
						Gidrah gidrah = EncounterFeature.createRandomEncounteredGidrah();
						gidrah.getPosition().set(position);
						gidrah.hatch();
					} catch (Exception e) {
						// A failure to create or hatch is passed to Game.handleException, and the
						// cloud still returns to WOBBLING below.
						Game.handleException(e);
					}
					sprite.setAnimation(wobblingAnimationResource);
					shadowSprite.setAnimation(wobblingShadowAnimationResource);
					phase = WOBBLING;
					sprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
					shadowSprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
					break;
				default:
					assert false;
					sprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
					shadowSprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
					break;
				}
				break;
			default:
				assert false;
				sprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
				shadowSprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
				break;
			}
		}

		protected void doResIn() {
			// Places the cloud at a random location and sets its first destination and velocity.
			randomLocation(position);
			chooseDestination();
		}

		/**
		 * Chooses a random destination
		 */
		private void chooseDestination() {
			randomLocation(target);
			// constantVelocity fills velocity, and its result becomes the frame count in tick,
			// after which a new destination is picked.
			tick = constantVelocity(position, target, speed, velocity);
		}
		
	}

	/**
	 * Construct a CloudFeature
	 * @param name
	 */
	public CloudFeature(String name) {
		super(name);
	}
	
	protected EntityFeature.EntityInstance doSpawn() {
		return new CloudInstance();
	}

	protected void doCreate() throws Exception {
		super.doCreate();
		wobblingAnimationResource = (Animation) Resources.get(wobblingAnimation);
		wobblingShadowAnimationResource = (Animation) Resources.get(wobblingShadowAnimation);
		creationAnimationResource = (Animation) Resources.get(creationAnimation);
		creationShadowAnimationResource = (Animation) Resources.get(creationShadowAnimation);
		// The sound buffer is only looked up when sound is available.
		if (Game.hasSound()) {
			soundEffectResource = (ALBuffer) Resources.get(soundEffect);
		}
	}
	
	protected void doDestroy() {
		super.doDestroy();
		wobblingAnimationResource = null;
		wobblingShadowAnimationResource = null;
		creationAnimationResource = null;
		creationShadowAnimationResource = null;
		soundEffectResource = null;
	}
	
	public void load(Element element, Resource.Loader loader) throws Exception {
		super.load(element, loader);
		wobblingAnimation = XMLUtil.getString(element, "wobblinganimation");
		wobblingShadowAnimation = XMLUtil.getString(element, "wobblingshadowanimation");
		creationAnimation = XMLUtil.getString(element, "creationanimation");
		creationShadowAnimation = XMLUtil.getString(element, "creationshadowanimation");
		minShootInterval = XMLUtil.getInt(element, "minshootinterval");
		maxShootInterval = XMLUtil.getInt(element, "maxshootinterval");
		minCreateInterval = XMLUtil.getInt(element, "mincreateinterval");
		maxCreateInterval = XMLUtil.getInt(element, "maxcreateinterval");
		soundEffect = XMLUtil.getString(element, "soundeffect");
		// speed is read as a float and stored in FPMath form, matching how position and velocity
		// are added.
		speed = FPMath.fpValue(XMLUtil.getFloat(element, "speed"));
	}
}
