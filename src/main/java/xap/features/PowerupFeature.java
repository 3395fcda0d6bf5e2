/*
 * Defines the base for collectable powerups: each feature loads its sprite, label and emitter
 * resource names from XML, resolves them on create, and keeps static registries from which random
 * powerups are drawn. An instance starts in spawn() at a random location with a beam-in emitter,
 * hatches once that emitter goes inactive, then shows sprite and shadow while alive. Touching a
 * player starts res-out: the collect emitter plays, the sprites go, and the instance is removed
 * once that emitter is inactive, with subclasses supplying the effect in doCollect. A static
 * counter tracks spawned important instances.
 */
package xap.features;

import com.shavenpuppy.jglib.Resource.Loader;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.opengl.GLFont;
import com.shavenpuppy.jglib.resources.ColorSequenceResource;
import com.shavenpuppy.jglib.sprites.Animation;
import com.shavenpuppy.jglib.sprites.Sprite;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.Util;
import com.shavenpuppy.jglib.util.XMLUtil;
import com.shavenpuppy.jglib.vector.Vector3i;

import java.util.ArrayList;

import org.lwjgl.util.Color;
import org.w3c.dom.Element;

import xap.Emitter;
import xap.Entity;
import xap.FloatingLabel;
import xap.Game;
import xap.Player;
import xap.Powerup;
import xap.effects.LabelEffect;

/**
 * A Powerup
 *
 */
public abstract class PowerupFeature extends LivingEntityFeature {

	/**
	 * Serial Version UID
	 */
	public static final long serialVersionUID = 1L;

	/**
	 * Every registered powerup, whether or not it is available or a gun.
	 */
	private static final ArrayList powerups = new ArrayList(12); // All powerups
	private static final ArrayList availablePowerups = new ArrayList(12); // Available powerups
	private static final ArrayList availableGunPowerups = new ArrayList(12); // Available gun powerups
	private static int lastRandomPowerup = -1;
	/**
	 * Incremented in spawn() and decremented in doRemove() for important instances, so it counts
	 * those currently in play.
	 */
	private static int numImportantPowerups = 0;

	private String animation;
	private String shadowAnimation;
	private String powerupName;
	private String powerupNameFont;
	private String powerupNameColorSequence;
	private boolean available;
	private boolean important;
	private boolean registeredOnly;
	private boolean gun;
	private String beamInEmitter;
	private String collectEmitter;

	/**
	 * The transient resources are only set between doCreate() and doDestroy(); the instance code
	 * relies on the feature having been created.
	 */
	private transient Animation animationResource;
	private transient Animation shadowAnimationResource;
	private transient GLFont powerupNameFontResource;
	private transient ColorSequenceResource powerupNameColorSequenceResource;
	private transient EmitterFeature beamInEmitterResource;
	private transient EmitterFeature collectEmitterResource;

	/**
	 * PowerupFeature$PowerupInstance
	 */
	public abstract class PowerupInstance extends LivingEntityFeature.LivingEntityInstance implements Powerup {

		private Emitter beamInEmitterInstance;
		private Emitter collectionEmitterInstance;
        private Sprite sprite;
        private Sprite shadowSprite;
        private FloatingLabel label;
        private boolean collected;

		protected PowerupInstance() {
			super();
		}

		public final boolean isCollected() {
			return collected;
		}

		/**
		 * @see xap.Entity#inCollisionWith(xap.Entity)
		 */
		public final void inCollisionWith(Entity dest) {
			// Double dispatch: the other entity picks its own reaction by receiving this as a
			// powerup.
			dest.inCollisionWithPowerup(this);
		}

		/**
		 * @see xap.Entity#inCollisionWithPlayer(xap.Player)
		 */
		public final void inCollisionWithPlayer(Player player) {
			resOut();
			// Set before doCollect() so the subclass and callers of isCollected() see the powerup
			// as taken.
			collected = true;
			doCollect(player);
		}

		/**
		 * @param player Player
		 */
		protected abstract void doCollect( Player player );

		/**
		 * Remove
		 */
		protected final void doRemove() {
			removeSprites();
			if ( label != null ) {
				label.remove();
			}
			if ( important ) {
				numImportantPowerups--;
			}
		}

		/**
		 * Remove the sprites
		 */
		private void removeSprites() {
			// Only sprite is tested, because onBirth() allocates sprite and shadowSprite together,
			// so both are either set or null.
			if ( sprite != null ) {
				sprite.deallocate();
				sprite = null;

				shadowSprite.deallocate();
				shadowSprite = null;
			}
		}

		public final void displayName() {
			// An existing label is reset rather than spawned again, so repeated calls show at most
			// one name label per powerup.
			if ( label != null ) {
				label.reset();
			} else {
				// Placed one radius above the centre so the name sits over the sprite.
				label = LabelEffect.spawn( position.getX(), position.getY() + getRadius(), 0, 0, powerupNameFontResource, powerupNameColorSequenceResource, powerupName, false );
			}
		}

		/**
		 * @see xap.Entity#getRadarBlip(org.lwjgl.util.Color, com.shavenpuppy.jglib.vector.Vector3i)
		 */
		public final float getRadarBlip( Color color, Vector3i pos ) {
			// (byte) -1 is 0xFF, so red and green are at full and blue is zero.
			color.set( (byte) -1, (byte) -1, (byte) 0 );
			pos.set(position);
			return 1.0f;
		}

		/**
		 * @see xap.features.LivingEntityFeature$LivingEntityInstance#doAliveTick()
		 */
		protected final void doAliveTick() {
			// Position is fixed point, so it is converted to whole pixels before moving both
			// sprites.
			sprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
			shadowSprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
			if ( label != null ) {
				// Dropping the reference once the label has faded lets the next displayName()
				// spawn a fresh one.
				if ( !label.isVisible() ) {
					label = null;
				}
			}
		}

		/**
		 * @see xap.features.LivingEntityFeature$LivingEntityInstance#doDyingTick()
		 */
		protected final void doDyingTick() {
			// The assert marks a path powerups are not expected to take; with assertions disabled
			// it does nothing.
			assert false;
		}

		/**
		 * @see xap.features.LivingEntityFeature$LivingEntityInstance#doResOut()
		 */
		protected final void doResOut() {
			// Removal waits until the collect effect has finished playing.
			if ( !collectionEmitterInstance.isActive() ) {
				remove();
			}
		}

		/**
		 * @see xap.features.LivingEntityFeature$LivingEntityInstance#doSpawnTick()
		 */
		protected final void doSpawnTick() {
			// The powerup stays in the spawning phase until the beam-in effect ends.
			if ( !beamInEmitterInstance.isActive() ) {
				hatch();
			}
		}

		/**
		 * @see xap.features.LivingEntityFeature$LivingEntityInstance#onBirth()
		 */
		protected final void onBirth() {
            sprite = Game.allocateSprite( this );
            sprite.setAnimation( animationResource );
            shadowSprite = Game.allocateSprite( this );
            shadowSprite.setAnimation( shadowAnimationResource );
            // Layer -1 puts the shadow on a lower layer than the powerup sprite.
            shadowSprite.setLayer( -1 );
		}

		/**
		 * @see xap.features.LivingEntityFeature$LivingEntityInstance#onDeath()
		 */
		protected final void onDeath() {
			assert false;
		}

		/**
		 * @see xap.features.LivingEntityFeature$LivingEntityInstance#onResOut()
		 */
		protected final void onResOut() {
            // Spawned at the last position before the sprites are released.
            collectionEmitterInstance = collectEmitterResource.spawn( position.getX(), position.getY(), position.getZ(), 0, 0, 0 );
            removeSprites();
		}

		/**
		 * @see xap.Entity#spawn()
		 */
		public final void spawn() {
			randomLocation( position );
			beamInEmitterInstance = beamInEmitterResource.spawn( position.getX(), position.getY(), position.getZ(), 0, 0, 0 );

			if ( important ) {
				numImportantPowerups++;
			}
		}

	}

	/**
	 * Constructor
	 * @param name
	 */
	protected PowerupFeature( String name ) {
		super( name );
	}

	/**
	 * @param element
	 * @param loader
	 * @throws Exception
	 */
	public void load( Element element, Loader loader ) throws Exception {
		super.load( element, loader );

		animation = XMLUtil.getString( element, "animation" );
		shadowAnimation = XMLUtil.getString( element, "shadowanimation" );
		powerupName = XMLUtil.getString( element, "powerupname" );
		powerupNameFont = XMLUtil.getString( element, "powerupnamefont" );
		powerupNameColorSequence = XMLUtil.getString( element, "powerupnamecolorsequence" );
		available = XMLUtil.getBoolean( element, "available", true );
		// Defaults to true, so a powerup counts as important unless the XML turns it off.
		important = XMLUtil.getBoolean( element, "important", true );
		beamInEmitter = XMLUtil.getString( element, "beaminemitter" );
		collectEmitter = XMLUtil.getString( element, "collectemitter" );
		gun = XMLUtil.getBoolean( element, "gun", false );
		registeredOnly = XMLUtil.getBoolean( element, "registeredonly", false );
	}

	/**
	 * @see xap.Feature#doCreate()
	 */
	protected void doCreate() throws Exception {
		super.doCreate();

		// Each name loaded in load() is looked up and cast here, so a name of the wrong resource
		// type fails with a ClassCastException during create.
		animationResource = (Animation) Resources.get( animation );
		shadowAnimationResource = (Animation) Resources.get( shadowAnimation );
		powerupNameFontResource = (GLFont) Resources.get( powerupNameFont );
		powerupNameColorSequenceResource = (ColorSequenceResource) Resources.get( powerupNameColorSequence );
		beamInEmitterResource = (EmitterFeature) Resources.get( beamInEmitter );
		collectEmitterResource = (EmitterFeature) Resources.get( collectEmitter );
	}

	/**
	 * @see xap.Feature#doDestroy()
	 */
	protected void doDestroy() {
		super.doDestroy();
		animationResource = null;
		shadowAnimationResource = null;
		powerupNameFontResource = null;
		powerupNameColorSequenceResource = null;
		beamInEmitterResource = null;
		collectEmitterResource = null;
	}

	public void register() {
		super.register();
		powerups.add( this );
		// Gun powerups join the gun list whether or not they are available; deregister() mirrors
		// these checks, so available and gun must not change while registered.
		if (available)
			availablePowerups.add( this );
		if (gun) {
			availableGunPowerups.add( this );
		}
	}

	public void deregister() {
		super.deregister();
		powerups.remove( this );
		if (available)
			availablePowerups.remove( this );
		if (gun) {
			availableGunPowerups.remove( this );
		}
	}

	public static PowerupFeature getRandomPowerup() throws Exception {
		int nextPowerup = 0;
		PowerupFeature ret = null;
		do {
			// With tries starting at 5 and pre-decremented, at most four draws are made; a draw
			// equal to the last pick is retried, and a fourth match is accepted.
			int tries = 5;
			while ( --tries > 0 && ((nextPowerup = Util.random( 0, availablePowerups.size() - 1 )) == lastRandomPowerup) ) {
				;
			}
			lastRandomPowerup = nextPowerup;
			ret = (PowerupFeature) availablePowerups.get( nextPowerup );
		} while (ret.registeredOnly && !Game.isRegistered());
		// Features are created lazily on first selection, so callers always get a created feature.
		if ( !ret.isCreated() ) {
			ret.create();
		}
		return ret;
	}

	public static PowerupFeature getRandomGunPowerup() throws Exception {
		int nextPowerup = 0;
		// Here tries starting at 3 allows at most two draws; lastRandomPowerup is shared with
		// getRandomPowerup(), so it holds the index last chosen from whichever list was drawn.
		int tries = 3;
		while ( --tries > 0 && ((nextPowerup = Util.random( 0, availableGunPowerups.size() - 1 )) == lastRandomPowerup) ) {
			;
		}
		lastRandomPowerup = nextPowerup;
		PowerupFeature ret = (PowerupFeature) availableGunPowerups.get( nextPowerup );
		if ( !ret.isCreated() ) {
			ret.create();
		}
		return ret;
	}

	/**
	 * Creates any uncreated powerup and calls spawn() on every registered one, including
	 * unavailable ones.
	 */
	public static void test() throws Exception {
		for ( int i = 0 ; i < powerups.size() ; i++ ) {
			PowerupFeature pf = (PowerupFeature) powerups.get( i );
			if ( !pf.isCreated() ) {
				pf.create();
			}
			pf.spawn();
		}
	}

	public static int getNumImportantPowerups() {
		return numImportantPowerups;
	}

}
