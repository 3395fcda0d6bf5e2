/*
 * Defines a gidrah type whose instances each get a homing movement and, every tick, head for a
 * blob or, failing that, the player's last known position. load reads the movement settings and
 * animation names from XML, doCreate looks the animations up, and doDestroy drops them. doSpawn
 * builds instances whose constructor uses the movement resource made in load, so load must run
 * before any spawn. Each tick refreshes the target, hands it to the movement, ticks it, and then
 * moves both sprites.
 */
package xap.gidrahs.full;

import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.sprites.Animation;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.XMLUtil;

import org.w3c.dom.Element;

import xap.Blob;
import xap.Game;
import xap.HomingMovement;
import xap.MadJelly;
import xap.features.BlobFeature;
import xap.features.EntityFeature;
import xap.gidrahs.BasicGidrahFeature;
import xap.resources.HomingMovementResource;

/**
 * The Blitter wanders around the field, homing in on a randomly chosen blob,
 * or on the player's last known position when there are no blobs.
 */
public class BlitterFeature extends BasicGidrahFeature {

	public static final long serialVersionUID = 1L;

	// The homing movement resource
	private HomingMovementResource movementFeature;
	private String animation;
	private String shadowAnimation;
	private transient Animation animationResource;
	private transient Animation shadowAnimationResource;
	

	private final class BlitterInstance extends BasicGidrahInstance implements MadJelly {

		private final HomingMovement movement;
		/**
		 * The blob currently targeted; null when none has been chosen or none was available.
		 */
		private Blob blob;
		
		BlitterInstance() {
			// Relies on load having created movementFeature; spawning before load would throw a
			// NullPointerException.
			movement = movementFeature.spawn(this);
		}
		
		protected void doGidrahBirth() {
			// Does nothing on birth
		}
		
		protected void initSprite() {
			sprite.setAnimation(animationResource);
			shadowSprite.setAnimation(shadowAnimationResource);
			shadowSprite.setScale(FPMath.TWO);
		}

		protected void doGidrahTick() {
			super.doGidrahTick();
			
			// Choose destination
			
			if (blob == null || Math.random() < 0.0025 || !blob.isAlive()) {
				// Reached when there is no target, on a 0.25% chance each tick, or when the target
				// has died. The null test comes first, so isAlive is never called on null, and the
				// new pick may itself be null.
				blob = BlobFeature.getRandomBlob();
			}
			int destx, desty;
			// With no blob available, fall back to the player's last known position.
			if (blob == null) {
				destx = Game.getPlayer().getLastKnownPosition().getX();
				desty = Game.getPlayer().getLastKnownPosition().getY();
			} else {
				destx = blob.getPosition().getX();
				desty = blob.getPosition().getY();
			}
			movement.setDestination(destx, desty);
			movement.tick();
			// Sprites are placed after the movement tick so they show the position as it stands
			// after this tick, converted from FPMath form to whole pixels.
			sprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
			shadowSprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
		}

		protected void doResIn() {
			// Blitters take no res-in step; with assertions enabled, reaching here throws an
			// AssertionError.
			assert false;
		}

	}

	public BlitterFeature(String name) {
		super(name);
	}

	public void load(Element element, Resource.Loader loader) throws Exception {
		super.load(element, loader);
		movementFeature = new HomingMovementResource();
		movementFeature.load(element, loader);
		animation = XMLUtil.getString(element, "animation");
		shadowAnimation = XMLUtil.getString(element, "shadowanimation");
	}

	protected void doCreate() throws Exception {
		super.doCreate();
		animationResource = (Animation) Resources.get(animation);
		shadowAnimationResource = (Animation) Resources.get(shadowAnimation);
	}

	protected void doDestroy() {
		super.doDestroy();
		animationResource = null;
		shadowAnimationResource = null;
	}
	
	protected EntityFeature.EntityInstance doSpawn() {
		return new BlitterInstance();
	}
}
