/*
 * Defines a gidrah that homes in on the player and fires on a countdown. load reads tuning values
 * and animation names from the XML element, and builds a HomingMovementResource from the same
 * attributes. doCreate turns the names into Animation resources, and doDestroy drops them again.
 * Each spawned MadJellyInstance owns a HomingMovement made from that resource, chases the player's
 * last known position every tick, and resets its firing countdown according to the current level.
 * getReplacement hands out a fresh instance through doSpawn.
 */
package xap.gidrahs;

import com.shavenpuppy.jglib.Resource.Loader;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.sprites.Animation;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.Util;
import com.shavenpuppy.jglib.util.XMLUtil;

import org.w3c.dom.Element;

import xap.Entity;
import xap.Game;
import xap.HomingMovement;
import xap.MadJelly;
import xap.SpawnReplacement;
import xap.resources.HomingMovementResource;

public class MadJellyFeature extends BasicGidrahFeature implements SpawnReplacement {
	public static final long serialVersionUID = 1L;
	
	private HomingMovementResource movementFeature;
	
	private int shootInterval;			
	private float difficultyFactor;			// Shoot interval shortens by this factor each level

	private float resInDistance;			// Distance at which to appear from the player
	private float resInVariation;			// Variation in distance
	
	private String jellyAnimation;
	private String jellyShadowAnimation;

	/**
	 * Transient, so skipped by serialization; rebuilt from the name strings in doCreate and only
	 * set between doCreate and doDestroy.
	 */
	private transient Animation jellyAnimationResource;
	private transient Animation jellyShadowAnimationResource;

	/**
	 * Constructor for MadJellyFeature
	 */
	public MadJellyFeature(String name) {
		super(name);
	}

	/**
	 * @see xap.gidrahs.BasicGidrahFeature#load(org.w3c.dom.Element, Loader)
	 */
	public void load(Element attributes, Loader loader) throws Exception {
		super.load(attributes, loader);
		
		movementFeature = new HomingMovementResource();
		// Reads the homing settings from the same element, so one XML tag carries both the jelly's
		// and its movement's attributes. This must run before any instance is built, because the
		// instance constructor spawns its movement from it.
		movementFeature.load(attributes, loader);		
		difficultyFactor = XMLUtil.getFloat(attributes, "difficultyfactor");
		shootInterval = XMLUtil.getInt(attributes, "shootinterval");
		resInDistance = XMLUtil.getFloat(attributes, "resindistance");
		resInVariation = XMLUtil.getFloat(attributes, "resinvariation");
		
		jellyAnimation = XMLUtil.getString(attributes, "jellyanimation");
		jellyShadowAnimation = XMLUtil.getString(attributes, "jellyshadowanimation");
	}

	/**
	 * @see xap.gidrahs.BasicGidrahFeature#doCreate()
	 */
	protected void doCreate() throws Exception {
		super.doCreate();
		
		jellyAnimationResource = (Animation) Resources.get(jellyAnimation);
		jellyShadowAnimationResource = (Animation) Resources.get(jellyShadowAnimation);
	}

	/**
	 * @see xap.gidrahs.BasicGidrahFeature#doDestroy()
	 */
	protected void doDestroy() {
		super.doDestroy();

		jellyAnimationResource = null;
		jellyShadowAnimationResource = null;
	}

	private final class MadJellyInstance extends BasicGidrahInstance implements MadJelly {
		
		private int shootTick;
		private final HomingMovement movement;

		MadJellyInstance() {
			super();
			movement = movementFeature.spawn(this);
		}
		
		/** Do any additional data initialization when we spawn */
		protected void doGidrahBirth() {
			// Starts the countdown at a random point between 1 and shootInterval, so jellies born
			// together do not all fire on the same tick.
			shootTick = Util.random(1, shootInterval);
		}
		
		protected void initSprite() {
			sprite.setAnimation(jellyAnimationResource);
			shadowSprite.setAnimation(jellyShadowAnimationResource);
			shadowSprite.setScale(FPMath.TWO);
		}

		/** Called each Gidrah tick, after state machine is processed */
		protected void doGidrahTick() {
			super.doGidrahTick();
			
			// The destination is refreshed every tick before movement.tick(), so the jelly keeps
			// steering toward where the player was last seen.
			movement.setDestination(Game.getPlayer().getLastKnownPosition().getX(), Game.getPlayer().getLastKnownPosition().getY());
			movement.tick();
			
			sprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
			shadowSprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
			shootTick -= Game.getOptions().getTicksPerFrame();
			if (shootTick <= 0) {
				fire();
				// The next interval shrinks by difficultyFactor per level but never below half of
				// shootInterval, gains 1 to 10 extra ticks, and the cast sum is then shifted right
				// by the speed shift. For example, interval 100, level 3 and factor 5 give max(50,
				// 85) = 85; adding 4 gives 89, and a shift of 1 makes 44.
				shootTick = (int) (Math.max(shootInterval / 2, 
						                    shootInterval - (Game.getCurrentLevel() * difficultyFactor)) + 
					 			   Util.random(1, 10)) >> Game.getOptions().getSpeedShift();
			}
		}

		protected void doResIn() {
			// The distance is resInDistance plus or minus half of resInVariation, measured from
			// the player's last known position; for example, 200 and 40 give a distance between
			// 180 and 220. position is passed as the last argument.
			randomLocation(
					Game.getPlayer().getLastKnownPosition(), 
					((float) Math.random() - 0.5f) * resInVariation + resInDistance, 
					position);
		}

	}

	protected EntityInstance doSpawn() {
		return new MadJellyInstance();
	}
	
	/**
	 * @see xap.SpawnReplacement#getReplacement()
	 */
	public Entity getReplacement() {
		return doSpawn();
	}
}
