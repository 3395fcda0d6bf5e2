/*
 * Gidrah that homes towards random points and now and then changes destination. When killed it may
 * split into another gidrah feature. Each instance owns a HomingMovement spawned from the
 * HomingMovementResource built in load; doGidrahTick advances it and moves both sprites to match.
 * The split target is optional: its name is read only when present, resolved in doCreate, and
 * checked for null on death.
 */
package xap.gidrahs.full;

import com.shavenpuppy.jglib.Resource.Loader;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.sprites.Animation;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.Util;
import com.shavenpuppy.jglib.util.XMLUtil;
import com.shavenpuppy.jglib.vector.Vector3i;

import org.w3c.dom.Element;

import xap.Game;
import xap.Gidrah;
import xap.HomingMovement;
import xap.features.EntityFeature;
import xap.features.GidrahFeature;
import xap.gidrahs.BasicGidrahFeature;
import xap.resources.HomingMovementResource;

/**
 * Twitchy pod
 */
public class TwitchyPodFeature extends BasicGidrahFeature {

	public static final long serialVersionUID = 1L;

	/**
	 * Non-static inner class
	 */
	private class TwitchyPodInstance extends BasicGidrahInstance {

		private HomingMovement movementInstance;
		
		/**
		 * Constructor
		 */
		TwitchyPodInstance() {
			super();
			// Created once per instance, so movementResource must already be loaded before any
			// spawn.
			movementInstance = movementResource.spawn(this);
		}

		@Override
		protected void initSprite() {
			sprite.setAnimation(animationResource);
			shadowSprite.setAnimation(shadowAnimationResource);
			shadowSprite.setScale(FPMath.TWO);
		}

		@Override
		protected void doGidrahTick() {
			super.doGidrahTick();
			// On average about one tick in 400 picks a new random destination, giving the twitchy
			// course changes.
			if (Math.random() < 0.0025) {
				selectNewTarget();
			}
			movementInstance.tick();
			sprite.setLocation(
					FPMath.intValue(position.getX()),
					FPMath.intValue(position.getY()),
					0
			);
			shadowSprite.setLocation(
					FPMath.intValue(position.getX()),
					FPMath.intValue(position.getY()),
					0
			);
		}

		@Override
		protected void doResIn() {
			// Starts at one random location, then homes towards a separately chosen one.
			randomLocation(position);
			selectNewTarget();
		}

		private void selectNewTarget() {
			// scratchVector is static and shared by every instance; it only carries the point
			// until its x and y are passed to setDestination.
			randomLocation(scratchVector);
			movementInstance.setDestination(scratchVector.getX(), scratchVector.getY());
		}

		@Override
		protected void onDeath() {
			super.onDeath();
			if (splitsIntoFeature != null) {
				// mult is a fixed-point factor that grows with level, and num adds maxSplits
				// scaled by it to minSplits. Example: difficultyFactor 0.1 at level 5 gives mult
				// 0.5, so maxSplits 4 adds 2.
				int mult = Game.getCurrentLevel() * difficultyFactor;
				int num = minSplits+FPMath.intValue(mult * maxSplits);
				for (int i = 0; i < num; i++) {
					Gidrah gidrah = (Gidrah)  splitsIntoFeature.spawn();
					// Stops at the first failed spawn instead of skipping it.
					if (gidrah == null) {
						break;
					}
					// Each child lands within eight fixed-point units of the pod on each axis.
					gidrah.setPosition(
							position.getX()+Util.random(-FPMath.EIGHT, FPMath.EIGHT),
							position.getY()+Util.random(-FPMath.EIGHT, FPMath.EIGHT),
							0
					);
				}
			}
		}

	}
	
	/** Singleton scratch vector */
	private static final Vector3i scratchVector = new Vector3i();
	
	/** Animation */
	private String animation;

	/** Shadow animation */
	private String shadowAnimation;

	/** The feature to spawn instead */
	private String splitsInto;

	/** The minimum number of splits */
	private int minSplits;

	/** The maximum number of splits */
	private int maxSplits;

	/** The difficulty factor */
	private int difficultyFactor;

	/** The homing move */
	private HomingMovementResource movementResource;
	
	/** Transient: Animation */
	private transient Animation animationResource;

	/** Transient: Shadow animation */
	private transient Animation shadowAnimationResource;

	/** Transient: the spawnable feature */
	private transient GidrahFeature splitsIntoFeature;

	/**
	 * Constructor
	 * @param name
	 */
	public TwitchyPodFeature(String name) {
		super(name);
	}

	@Override
	protected EntityFeature.EntityInstance doSpawn() {
		return new TwitchyPodInstance();
	}

	@Override
	public void load(Element e, Loader l) throws Exception {
		super.load(e, l);

		animation = XMLUtil.getString(e, "animation");
		shadowAnimation = XMLUtil.getString(e, "shadowanimation");
		// splitsinto is optional; minsplits and maxsplits are read only when it is present.
		splitsInto = XMLUtil.getString(e, "splitsinto", null);
		if (splitsInto != null) {
			minSplits = XMLUtil.getInt(e, "minsplits");
			maxSplits = XMLUtil.getInt(e, "maxsplits");
		}
		difficultyFactor = FPMath.fpValue(XMLUtil.getFloat(e, "difficultyfactor"));
		// The homing resource reads its own settings from the same element.
		movementResource = new HomingMovementResource();
		movementResource.load(e, l);
	}

	@Override
	protected void doCreate() throws Exception {
		super.doCreate();
		animationResource = (Animation) Resources.get(animation);
		shadowAnimationResource = (Animation) Resources.get(shadowAnimation);
		if (splitsInto != null) {
			splitsIntoFeature = (GidrahFeature) Resources.get(splitsInto);
		}
	}

	@Override
	protected void doDestroy() {
		super.doDestroy();
		animationResource = null;
		shadowAnimationResource = null;
		splitsIntoFeature = null;
	}

}
