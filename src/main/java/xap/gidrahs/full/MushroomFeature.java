/*
 * Defines a stationary gidrah type driven entirely by sprite events from its single animation.
 * Event 1 fires; event 2 teleports it near the player and makes it immune; event 3 ends immunity,
 * restarts both animations and plays a sound. canCollide reports false while immune, so the
 * mushroom cannot be hit between events 2 and 3. Placement distance and variation come from XML in
 * load, and doCreate resolves the animations and, when sound is available, the sound buffer.
 */
package xap.gidrahs.full;

import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.openal.ALBuffer;
import com.shavenpuppy.jglib.sprites.Animation;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.XMLUtil;

import org.w3c.dom.Element;

import xap.Game;
import xap.features.EntityFeature;
import xap.gidrahs.BasicGidrahFeature;

/**
 * A Mushroom does not walk; it fires when its animation signals, and
 * periodically teleports to a random spot near the player, being immune
 * to collisions while it does so.
 */
public class MushroomFeature extends BasicGidrahFeature {

	public static final long serialVersionUID = 1L;

	private String animation;
	private String shadowAnimation;
	private int resInDistance;
	private int resInVariation;
	private String soundEffect;
	
	private transient Animation animationResource;
	private transient Animation shadowAnimationResource;
	private transient ALBuffer soundEffectResource;
	
	/**
	 * One of these instances
	 */
	private class MushroomInstance extends BasicGidrahInstance {
		
		/**
		 * True from event 2 until event 3; read by canCollide.
		 */
		private boolean immune;
		
		public MushroomInstance() {
			super();
		}
		
		protected void initSprite() {
			sprite.setAnimation(animationResource);
			shadowSprite.setAnimation(shadowAnimationResource);
			shadowSprite.setScale(FPMath.TWO);
		}

		protected void doGidrahTick() {
			super.doGidrahTick();
			// Each handled event is reset to 0 after acting, so it runs once; events other than 0
			// to 3 are not handled and are not cleared.
			switch (sprite.getEvent()) {
			case 0: // No event
				break;
			case 1: // Fire!
				fire();
				sprite.setEvent(0);
				break;
			case 2: // Teleport!
				teleport();
				immune = true;
				sprite.setEvent(0);
				break;
			case 3: // Done teleporting
				immune = false;
				// Both sprites are rewound together, keeping the sprite and its shadow in step.
				sprite.rewind();
				shadowSprite.rewind();
				sprite.setEvent(0);
				Game.allocateSound(soundEffectResource, position, null, this);
				break;
			}
			
			sprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
			shadowSprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
		}

		protected void doResIn() {
			// Res-in uses the same placement as a teleport.
			teleport();
		}

		/**
		 * Teleport to a random spot at roughly resInDistance from the player's last known position
		 */
		private void teleport() {
			// Distance is resInDistance plus a random offset in [-resInVariation/2,
			// resInVariation/2). For example, distance 200 and variation 100 give 150 up to just
			// under 250, measured from the player's last known position.
			randomLocation(Game.getPlayer().getLastKnownPosition(), ((float)Math.random()-0.5f) * resInVariation + resInDistance, position);
		}
		
		public boolean canCollide() {
			// Adds immunity on top of the base collision rule.
			return super.canCollide() && !immune;
		}
	}
	
	/**
	 * Construct a MushroomFeature
	 * @param name
	 */
	public MushroomFeature(String name) {
		super(name);
	}
	
	protected EntityFeature.EntityInstance doSpawn() {
		return new MushroomInstance();
	}

	protected void doCreate() throws Exception {
		super.doCreate();
		animationResource = (Animation) Resources.get(animation);
		shadowAnimationResource = (Animation) Resources.get(shadowAnimation);
		if (Game.hasSound()) {
			// Left null when sound is unavailable.
			soundEffectResource = (ALBuffer) Resources.get(soundEffect);
		}
	}
	
	protected void doDestroy() {
		super.doDestroy();
		animationResource = null;
		shadowAnimationResource = null;
		soundEffectResource = null;
	}
	
	public void load(Element element, Resource.Loader loader) throws Exception {
		super.load(element, loader);
		animation = XMLUtil.getString(element, "animation");
		shadowAnimation = XMLUtil.getString(element, "shadowanimation");
		resInDistance = XMLUtil.getInt(element, "resindistance");
		resInVariation = XMLUtil.getInt(element, "resinvariation");
		soundEffect = XMLUtil.getString(element, "soundeffect");
	}
}
