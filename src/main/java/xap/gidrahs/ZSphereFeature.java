/*
 * Defines a gidrah that moves by an HVMovement and splits into other gidrahs when it dies. load
 * reads the animation names, the feature to split into, the split counts and a difficulty factor,
 * and builds an HVMovementResource from the same element. doCreate resolves all three names into
 * resources, and doDestroy clears them. Each ZSphereInstance ticks its own movement, keeps its
 * sprites on its position, and spawns its children around that position in onDeath.
 */
package xap.gidrahs;

import com.shavenpuppy.jglib.Resource.Loader;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.sprites.Animation;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.Util;
import com.shavenpuppy.jglib.util.XMLUtil;

import org.w3c.dom.Element;

import xap.Game;
import xap.Gidrah;
import xap.features.GidrahFeature;
import xap.resources.HVMovement;
import xap.resources.HVMovementResource;

public class ZSphereFeature extends BasicGidrahFeature {
	public static final long serialVersionUID = 1L;
	
	private String animation;							// Animation to use
	private String shadowAnimation;						// Animation to use for shadow
	private String splitsInto;
	
	private int minSplits;
	private int maxSplits;
	private int difficultyFactor;
	private HVMovementResource hvMovement;
	
	private transient Animation animationResource;
	private transient Animation shadowAnimationResource;
	
	/**
	 * Resolved from splitsInto in doCreate. onDeath calls spawn on it, so it must be set whenever
	 * a sphere dies.
	 */
	private transient GidrahFeature splitsIntoFeature;

	/**
	 * Constructor for ZSphereFeature
	 */
	public ZSphereFeature(String name) {
		super(name);
	}

	private class ZSphereInstance extends BasicGidrahInstance {
		
		private HVMovement hvMovementInstance;
		
		ZSphereInstance() {
			super();

			// hvMovement must already be loaded, because every instance spawns its movement from
			// it here.
			hvMovementInstance = hvMovement.spawn(this);
		}

		protected void initSprite() {
			sprite.setAnimation(animationResource);
			shadowSprite.setAnimation(shadowAnimationResource);
			shadowSprite.setScale(FPMath.TWO);
		}
	
		protected void doGidrahTick() {
			super.doGidrahTick();
			hvMovementInstance.tick();
			sprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
			shadowSprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
		}
	
		protected void doResIn() {
			randomLocation(position);
		}
		
		protected void onDeath() {
			super.onDeath();
			
			// Figure out how many are to be spawned
			int mult = Game.getCurrentLevel() * difficultyFactor;
			// difficultyFactor is fixed point, so mult * maxSplits is fixed point, and intValue
			// turns it back into a count. maxSplits is therefore a multiplier, not a cap. For
			// example, factor 0.1, level 3 and maxSplits 4 give 1.2, adding 1 to minSplits; at
			// level 0, exactly minSplits spawn.
			int num = minSplits + FPMath.intValue(mult * maxSplits);
			for (int i = 0; i < num; i++) {
				// Each child is cast to Gidrah, so splitsInto must name a feature that spawns one.
				// Each child is placed within FPMath.EIGHT of the sphere on x and on y.
				Gidrah gidrah = (Gidrah) splitsIntoFeature.spawn();
				gidrah.setPosition(position.getX() + Util.random(-FPMath.EIGHT, FPMath.EIGHT), position.getY() + Util.random(-FPMath.EIGHT, FPMath.EIGHT), 0);
			}
		}
	}
	
	protected EntityInstance doSpawn() {
		return new ZSphereInstance();
	}
	
	public void load(Element attributes, Loader loader) throws Exception {
		super.load(attributes, loader);
		
		// Collect data from attributes
		animation = XMLUtil.getString(attributes, "animation");
		shadowAnimation = XMLUtil.getString(attributes, "shadowanimation");
		
		splitsInto = XMLUtil.getString(attributes, "splitsinto");
		minSplits = XMLUtil.getInt(attributes, "minsplits");
		maxSplits = XMLUtil.getInt(attributes, "maxsplits");
		difficultyFactor = FPMath.fpValue(XMLUtil.getFloat(attributes, "difficultyfactor"));

		hvMovement = new HVMovementResource();
		hvMovement.load(attributes, loader);		
	}
	
	/**
	 * @see xap.gidrahs.BasicGidrahFeature#doCreate()
	 */
	protected void doCreate() throws Exception {
		super.doCreate();
		
		animationResource = (Animation) Resources.get(animation);
		shadowAnimationResource = (Animation) Resources.get(shadowAnimation);
		splitsIntoFeature = (GidrahFeature) Resources.get(splitsInto);
	}
	
	/**
	 * @see xap.gidrahs.BasicGidrahFeature#doDestroy()
	 */
	protected void doDestroy() {
		super.doDestroy();
		animationResource = null;
		shadowAnimationResource = null;
		splitsIntoFeature = null;
	}


}
