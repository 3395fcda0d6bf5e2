/*
 * A gidrah whose motion comes from an HVMovement built from the feature's XML element. Each tick
 * it runs the movement and then moves the sprite and its shadow to the new position. load reads
 * the animation names and movement settings, doCreate resolves the animations, and doSpawn creates
 * an instance, which spawns its movement in its constructor.
 */
package xap.gidrahs;

import com.shavenpuppy.jglib.Resource.Loader;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.sprites.Animation;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.XMLUtil;

import org.w3c.dom.Element;

import xap.features.EntityFeature;
import xap.resources.HVMovement;
import xap.resources.HVMovementResource;

/**
 * ISphere Gidrah Feature
 */
public class ISphereFeature extends BasicGidrahFeature {

	/**
	 * Serialisation cookie
	 */
	public static final long serialVersionUID = 1L;

	// Resources
	private String animation;
	private String shadowAnimation;
	private HVMovementResource hvMovement;

	// Transient
	private transient Animation animationResource;
	private transient Animation shadowAnimationResource;

	/**
	 * A ISphere Instance
	 */
	private class ISphereInstance extends BasicGidrahInstance {

		private HVMovement hvMovementInstance;

		/**
		 * Constructor
		 */
		ISphereInstance() {
			// Bound to this instance when it is spawned, so load must have built hvMovement before
			// any spawn.
			hvMovementInstance = hvMovement.spawn(this);
		}

		/**
		 * @see xap.gidrahs.BasicGidrahFeature.BasicGidrahInstance#initSprite()
		 */
		protected void initSprite() {
			sprite.setAnimation(animationResource);
			shadowSprite.setAnimation(shadowAnimationResource);
			shadowSprite.setScale(FPMath.TWO);
		}

		/**
		 * @see xap.gidrahs.BasicGidrahFeature.BasicGidrahInstance#doGidrahTick()
		 */
		protected void doGidrahTick() {

			super.doGidrahTick();

			// The movement updates the position, so the sprites are placed only after it runs.
			hvMovementInstance.tick();

			sprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
			shadowSprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
		}

		/**
		 * @see xap.features.GidrahFeature.GidrahInstance#doResIn()
		 */
		protected void doResIn() {
			// Um... Don't do anything
		}
	}

	/**
	 * Constructor
	 */
	public ISphereFeature(String name) {
		super(name);
	}

	/**
	 * @see xap.features.EntityFeature#doSpawn()
	 */
	protected EntityFeature.EntityInstance doSpawn() {
		return new ISphereInstance();
	}

	/**
	 * @see com.shavenpuppy.jglib.Resource#load(Element, Loader)
	 */
	public void load(Element element, Loader loader) throws Exception {
		super.load(element, loader);
		animation = XMLUtil.getString(element, "animation");
		shadowAnimation = XMLUtil.getString(element, "shadowanimation");
		// The movement settings are read from the same element as the animation names.
		hvMovement = new HVMovementResource();
		hvMovement.load(element, loader);
	}

	/**
	 * @see com.shavenpuppy.jglib.resources.ResourceFeature#doCreate()
	 */
	protected void doCreate() throws Exception {
		super.doCreate();
		animationResource = (Animation) Resources.get(animation);
		shadowAnimationResource = (Animation) Resources.get(shadowAnimation);
	}

	/**
	 * @see com.shavenpuppy.jglib.resources.ResourceFeature#doDestroy()
	 */
	protected void doDestroy() {
		super.doDestroy();
		// Only the resolved animations are cleared; the names and movement resource remain for a
		// later doCreate.
		animationResource = null;
		shadowAnimationResource = null;
	}

}
