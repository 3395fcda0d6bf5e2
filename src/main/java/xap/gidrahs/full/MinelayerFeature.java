/*
 * Defines a gidrah type that moves with an HVMovement until its animation raises event 1, then
 * stands still playing a shooting animation that fires on each event 1 and ends on event 2.
 * doGidrahTick first handles the phase, either switching to SHOOTING or ticking the movement. It
 * then handles sprite events shared by both phases and places both sprites. load builds the
 * movement resource and reads the animation names, doCreate resolves the animations, doDestroy
 * clears them, and the instance constructor needs the movementFeature that load creates.
 */
package xap.gidrahs.full;

import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.sprites.Animation;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.XMLUtil;

import org.w3c.dom.Element;

import xap.features.EntityFeature;
import xap.gidrahs.BasicGidrahFeature;
import xap.resources.HVMovement;
import xap.resources.HVMovementResource;

/**
 * A "Minelayer" is a Gidrah that moves about until its animation signals,
 * then switches to a shooting animation and fires until that animation
 * signals it is finished.
 */
public class MinelayerFeature extends BasicGidrahFeature {

	public static final long serialVersionUID = 1L;

	private static final int WOBBLING = 0;
	private static final int SHOOTING = 1;

	private String wobbleAnimation;
	private String wobbleShadowAnimation;
	private String shootAnimation;
	private String shootShadowAnimation;
	private HVMovementResource movementFeature;
	private Animation wobbleAnimationResource;
	private Animation wobbleShadowAnimationResource;
	private Animation shootAnimationResource;
	private Animation shootShadowAnimationResource;

	/**
	 * One of these
	 */
	private class MinelayerInstance extends BasicGidrahInstance {

		/**
		 * Starts at 0, which is WOBBLING.
		 */
		private int phase;
		private HVMovement movementInstance;

		public MinelayerInstance() {
			movementInstance = movementFeature.spawn(this);
		}

		protected void initSprite() {
			sprite.setAnimation(wobbleAnimationResource);
			shadowSprite.setAnimation(wobbleShadowAnimationResource);
			shadowSprite.setScale(FPMath.TWO);
		}

		protected void doGidrahTick() {
			super.doGidrahTick();

			switch (phase) {
			case WOBBLING:
				// Event 1 in WOBBLING starts shooting instead of firing. The event is cleared
				// here, so the shared switch below sees 0 on this tick, and the first shot waits
				// for the next event 1.
				if (sprite.getEvent() == 1) {
					// Start dropping mines
					phase = SHOOTING;
					sprite.setEvent(0);
					sprite.setAnimation(shootAnimationResource);
					shadowSprite.setAnimation(shootShadowAnimationResource);
				} else {
					// Movement only advances while wobbling with no switch this tick; the
					// minelayer stays put while shooting.
					movementInstance.tick();
				}
				break;

			case SHOOTING:
				break;

			default:
				// An unknown phase places the sprites and returns early, skipping event handling.
				assert false;
				sprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
				shadowSprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
				return;
			}

			// Handled for both phases
			
			switch (sprite.getEvent()) {
			// Because WOBBLING consumes event 1 above, firing here only happens in SHOOTING; event
			// 2 returns to wobbling in either phase.
			case 0:
				break;

			case 1:
				fire();
				// Clearing the event after acting stops it firing again on the next tick.
				sprite.setEvent(0);
				break;

			case 2:
				// Finished!
				sprite.setEvent(0);
				sprite.setAnimation(wobbleAnimationResource);
				shadowSprite.setAnimation(wobbleShadowAnimationResource);
				phase = WOBBLING;
				break;

			default:
				assert false;
				break;
			}
			
			sprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
			shadowSprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
		}

		protected void doResIn() {
			// Res-in only sets a random starting position.
			randomLocation(position);
		}
	}

	/**
	 * Construct a MinelayerFeature
	 * 
	 * @param name
	 */
	public MinelayerFeature(String name) {
		super(name);
	}

	protected EntityFeature.EntityInstance doSpawn() {
		return new MinelayerInstance();
	}

	protected void doCreate() throws Exception {
		super.doCreate();

		wobbleAnimationResource = (Animation) Resources.get(wobbleAnimation);
		wobbleShadowAnimationResource = (Animation) Resources.get(wobbleShadowAnimation);
		shootAnimationResource = (Animation) Resources.get(shootAnimation);
		shootShadowAnimationResource = (Animation) Resources.get(shootShadowAnimation);
	}

	protected void doDestroy() {
		super.doDestroy();
		wobbleAnimationResource = null;
		wobbleShadowAnimationResource = null;
		shootAnimationResource = null;
		shootShadowAnimationResource = null;
	}

	public void load(Element element, Resource.Loader loader) throws Exception {
		super.load(element, loader);
		wobbleAnimation = XMLUtil.getString(element, "wobbleanimation");
		wobbleShadowAnimation = XMLUtil.getString(element, "wobbleshadowanimation");
		shootAnimation = XMLUtil.getString(element, "shootanimation");
		shootShadowAnimation = XMLUtil.getString(element, "shootshadowanimation");
		// The movement resource is built from the same XML element as the gidrah itself.
		movementFeature = new HVMovementResource();
		movementFeature.load(element, loader);
	}

}
