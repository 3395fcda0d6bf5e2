/*
 * Defines a bubble gidrah that appears near a blob, or near the player when there are none, and
 * wanders in short straight runs, partly random and partly toward its target. Touching a blob
 * captures it. The bubble then chases the blob and mutates it, waits a gestation time that scales
 * with level, and waits again for the mutation animation's event. It then jellifies the blob,
 * removes itself and puts a gidrah from the configured spawn feature in its place. load reads
 * resource names from XML, doCreate resolves them into the transient fields the instances use, and
 * doDestroy drops them.
 */
package xap.gidrahs;

import com.shavenpuppy.jglib.Resource.Loader;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.openal.ALBuffer;
import com.shavenpuppy.jglib.resources.ColorSequenceResource;
import com.shavenpuppy.jglib.sprites.Animation;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.Util;
import com.shavenpuppy.jglib.util.XMLUtil;
import com.shavenpuppy.jglib.vector.Vector3i;

import org.lwjgl.util.Color;
import org.w3c.dom.Element;

import xap.BattleZone;
import xap.Blob;
import xap.Compass;
import xap.Game;
import xap.Gidrah;
import xap.SpawnReplacement;
import xap.effects.StrobeEffect;
import xap.features.BlobFeature;
import xap.features.EntityFeature;

/**
 * Bubble Feature
 */
public class BubbleFeature extends BasicGidrahFeature {

	/**
	 * Serialisation cookie
	 */
	public static final long serialVersionUID = 1L;

	/**
	 * Base spawn radius around the target; getResInDistance shrinks it by difficultyFactor for
	 * each level past the game mode's difficulty level, down to half.
	 */
	private float resInDistance;
	private float difficultyFactor;
	private String wobbleAnimation;
	private String gestateAnimation;
	private String mutationAnimation;
	private String wobbleShadowAnimation;
	private String gestateShadowAnimation;
	private String mutationShadowAnimation;
	/**
	 * Gestation length in ticks; getMutationTime doubles it on the easiest level and shortens it
	 * by mutationDifficultyFactor per level past the difficulty level, down to 240.
	 */
	private int mutationTime;
	private int mutationDifficultyFactor;
	private String laughterSoundEffect;
	private String attackStrobe;
	private String mutateStrobe;
	private String spawnGidrah;


	// Resources
	private transient Animation wobbleAnimationResource;
	private transient Animation gestateAnimationResource;
	private transient Animation mutationAnimationResource;
	private transient Animation wobbleShadowAnimationResource;
	private transient Animation gestateShadowAnimationResource;
	private transient Animation mutationShadowAnimationResource;
	private transient ALBuffer laughterSoundEffectResource;
	private transient ColorSequenceResource attackStrobeResource;
	private transient ColorSequenceResource mutateStrobeResource;
	/**
	 * Used twice: it spawns the jelly after mutation, and doSpawn returns its replacement instead
	 * of a bubble when no blobs exist.
	 */
	private transient SpawnReplacement spawnGidrahFeature;

	/**
	 * A Bubble Instance
	 */
	private final class BubbleInstance extends BasicGidrahInstance {

		/**
		 * dx and dy hold the fixed-point per-tick step chosen while thinking; duration counts
		 * wobble ticks down, then counts gestation time up from zero.
		 */
		private int dx;
		private int dy;
		private int duration;
		private int phase;
		private Blob targetBlob;
		private int blipTick;

		/**
		 * Phases cycle between THINKING and WOBBLING until a capture, then run ATTACKING,
		 * GESTATING, MUTATING; ATTACKING drops back to THINKING if its blob dies.
		 */
		private static final int THINKING = 0;
		private static final int WOBBLING = 1;
		private static final int ATTACKING = 2;
		private static final int GESTATING = 3;
		private static final int MUTATING = 4;

		/**
		 * Constructor
		 */
		BubbleInstance() {
			// Default thinking mode
			phase = THINKING;
		}

		/**
		 * Changes phase
		 * @param newPhase int
		 */
		private void setPhase(int newPhase) {
			// Re-setting the current phase is a no-op with no checks; the assertions only run with
			// Java assertions enabled, otherwise any transition is applied.
			if (newPhase != phase) {
				switch (newPhase) {
					case THINKING:
						assert phase != MUTATING && phase != GESTATING : "Illegal bubble state change";
						break;
					case WOBBLING:
						assert phase == THINKING : "Illegal bubble state change";
						break;
					case ATTACKING:
						assert phase == WOBBLING || phase == THINKING : "Illegal bubble state change";
						break;
					case GESTATING:
						assert phase == ATTACKING : "Illegal bubble state change";
						break;
					case MUTATING:
						assert phase == GESTATING : "Illegal bubble state change";
						break;
					default:
						assert false : "Illegal bubble state";
				}
				phase = newPhase;
			}
		}

		/**
		 * @see xap.gidrahs.BasicGidrahFeature.BasicGidrahInstance#doGidrahTick()
		 */
		protected void doGidrahTick() {

			super.doGidrahTick();

			switch (phase) {
				case THINKING:
					int dir = Util.random(0, 3);
					int destx = 0, desty = 0;
					double probability;

					// Chance of a random run instead of homing: it falls 5% per level for a golden
					// target, 1% per level otherwise, and is zero with no blobs. Example: level 10
					// with offset 0 gives 0.5 for a golden blob, 0.9 otherwise.
					if (targetBlob != null && targetBlob.isGolden()) {
						probability = 1 - (Game.getCurrentLevel() + Game.getGameMode().getDifficultyOffset()) * 0.05;
					} else if (BlobFeature.getNumBlobs() == 0) {
						probability = 0;
					} else {
						probability = 1 - (Game.getCurrentLevel() + Game.getGameMode().getDifficultyOffset()) * 0.01;
					}

					// Decide which way to go.  First, choose randomly
					if (Math.random() < probability) {
						dir = (dir + 1) & 3;
						dx = Compass.dx[(dir << 1) + 1];
						dy = Compass.dy[(dir << 1) + 1];
						int speed = ((Game.getCurrentLevel() + Game.getGameMode().getDifficultyOffset() == 0) ? 3 : 4)
								+ Game.getOptions().getSpeedShift();
						// Looks ahead along the run to see whether it would leave the battle zone;
						// past the first level with a speed shift of 0 this is 16 units, the
						// distance the run covers.
						destx = position.getX() + FPMath.fpValue(dx << speed);
						desty = position.getY() + FPMath.fpValue(dy << speed);

						// A run that would leave the zone gets a unit step pointing back inside on
						// that axis; otherwise the compass component becomes a fixed-point step.
						if (destx < 0) {
							dx = FPMath.fpValue(1);
						} else if (destx >= BattleZone.FPWIDTH) {
							dx = FPMath.fpValue(-1);
						} else {
							dx = FPMath.fpValue(dx);
						}
						if (desty < 0) {
							dy = FPMath.fpValue(1);
						} else if (desty >= BattleZone.FPHEIGHT) {
							dy = FPMath.fpValue(-1);
						} else {
							dy = FPMath.fpValue(dy);
						}
					} else {

						// Homes on the live target blob, on a fresh random blob if the target
						// died, and on the player's last known position when neither exists.
						Vector3i homing = null;
						if (targetBlob != null) {
							if (targetBlob.isAlive()) {
								homing = targetBlob.getPosition();
							} else {
								targetBlob = BlobFeature.getRandomBlob();
								if (targetBlob != null) {
									homing = targetBlob.getPosition();
								}
							}
						}
						if (homing == null) {
							homing = Game.getPlayer().getLastKnownPosition();
						}

						// Head towards homing
						if (homing.getX() < position.getX()) {
							dx = FPMath.fpValue(-1);
						} else {
							dx = FPMath.fpValue(1);
						}
						if (homing.getY() < position.getY()) {
							dy = FPMath.fpValue(-1);
						} else {
							dy = FPMath.fpValue(1);
						}
					}

					// Scales the step and run length so the distance does not depend on the speed
					// shift. Example: past the first level, shift 0 gives half-unit steps for 32
					// ticks and shift 1 gives unit steps for 16, both 16 units; the first level
					// covers 32 units.
					if (Game.getCurrentLevel()  + Game.getGameMode().getDifficultyOffset() == 0) {
						duration = 128;
						dx >>= 2 - Game.getOptions().getSpeedShift();
						dy >>= 2 - Game.getOptions().getSpeedShift();
					} else {
						duration = 32;
						dx >>= 1 - Game.getOptions().getSpeedShift();
						dy >>= 1 - Game.getOptions().getSpeedShift();
					}
					duration >>= Game.getOptions().getSpeedShift();
					setPhase(WOBBLING);
					// Stored so WOBBLING, reached by falling through, moves the bubble on this
					// same tick.
					velocity.set(dx, dy, 0);
					// Fall through and start moving straight away
				case WOBBLING:
					// Move for duration then turn into thinking mode
					Vector3i.add(position, velocity, position);
					// Counts one per tick, unlike gestation which adds ticksPerFrame; the run ends
					// exactly when it reaches zero.
					duration--;
					if (duration == 0) {
						setPhase(THINKING);
					}
					break;
				case ATTACKING:
					// Move towards target
					if (!targetBlob.isAlive()) {
						setPhase(THINKING);
						targetBlob = BlobFeature.getRandomBlob();
						break;
					}
					int xmove = targetBlob.getPosition().getX() - position.getX();
					int ymove = targetBlob.getPosition().getY() - position.getY();
					// Arriving within one unit on both axes mutates the blob, starts the gestate
					// animations and zeroes duration, then falls through so gestation counts from
					// this tick.
					if (Math.abs(xmove) <= FPMath.ONE && Math.abs(ymove) <= FPMath.ONE) {
						setPhase(GESTATING);
						StrobeEffect.spawn(attackStrobeResource);
						duration = 0;
						sprite.setAnimation(gestateAnimationResource);
						shadowSprite.setAnimation(gestateShadowAnimationResource);
						targetBlob.mutate();
					} else {
						// Divides the fixed-point offset by four times its float length, giving a
						// quarter-unit step toward the blob. Example: a blob 8 units due east
						// gives distance 32 and a step of fpValue(8)/32.
						float fxm = FPMath.floatValue(xmove);
						float fym = FPMath.floatValue(ymove);
						float distance = (float) (4f * Math.sqrt(fxm*fxm + fym*fym));
						xmove = (int) (xmove / distance);
						ymove = (int) (ymove / distance);
						position.translate(xmove, ymove, 0);
						break;
					}
					// Fall through and start gestating straight away
				case GESTATING:
					// Wait around for a bit then start mutating
					duration += Game.getOptions().getTicksPerFrame();
					if (duration >= getMutationTime()) {
						setPhase(MUTATING);
						sprite.setAnimation(mutationAnimationResource);
						shadowSprite.setAnimation(mutationShadowAnimationResource);
						duration = 0;
					}
					break;
				case MUTATING:
					// Wait for the mutation animation's event before spawning the jelly
					if (sprite.getEvent() != 1) {
						break;
					}
					// The blob is jellified and the bubble removed before the jelly is spawned, so
					// a spawn failure, passed to Game.handleException, leaves no bubble behind.
					targetBlob.jellify();
					targetBlob = null;
					remove();
					try {
						StrobeEffect.spawn(mutateStrobeResource);
						Gidrah jelly = (Gidrah) spawnGidrahFeature.spawn();
						if (jelly != null) {
							jelly.getPosition().set(position);
							jelly.hatch();
							Game.allocateSound(laughterSoundEffectResource, position, null, jelly);
						}
					} catch (Exception e) {
						Game.handleException(e);
					}
					break;
					
				default:
					assert false;
			}

			// sprite is null once removeSprites has run, and the location update is then skipped.
			if (sprite != null) {
				sprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
				shadowSprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
			}
		}

		/**
		 * @see xap.gidrahs.BasicGidrahFeature.BasicGidrahInstance#initSprite()
		 */
		protected void initSprite() {
			sprite.setAnimation(wobbleAnimationResource);
			shadowSprite.setAnimation(wobbleShadowAnimationResource);
			shadowSprite.setScale(FPMath.TWO);
		}

		/**
		 * @see xap.features.GidrahFeature.GidrahInstance#onDeath()
		 */
		protected void onDeath() {
			super.onDeath();
			if (targetBlob != null) {
				// A blob still being chased is released, one already mutating is rescued; a blob
				// that was only being homed on is just dropped.
				switch (phase) {
					case ATTACKING:
						targetBlob.release();
						break;
						
					case GESTATING:
					case MUTATING:
						targetBlob.rescue();
						break;
				}
				targetBlob = null;
			}
		}

		private boolean canCapture() {
			// Capture only happens while wandering, so a bubble holds at most one blob.
			if (phase != WOBBLING && phase != THINKING) {
				return false;
			}

			return true;
		}

		/**
		 * @see xap.features.GidrahFeature.GidrahInstance#inCollisionWithBlob(xap.Blob)
		 */
		public void inCollisionWithBlob(Blob blob) {
			if (!canCapture()) {
				return;
			}

			if (blob.capture()) {
				targetBlob = blob;
				setPhase(ATTACKING);
			}
		}

		/**
		 * @see xap.features.GidrahFeature.GidrahInstance#doResIn()
		 */
		protected void doResIn() {
			// Appear near a random blob, or near the player if there are no blobs
			targetBlob = BlobFeature.getRandomBlob();
			// The chosen blob becomes the initial target, and the bubble appears within
			// getResInDistance of it or of the player.
			Vector3i pos;
			if (targetBlob == null) {
				pos = Game.getPlayer().getLastKnownPosition();
			} else {
				pos = targetBlob.getPosition();
			}
			randomLocation(pos, getResInDistance(), position);
		}

		/**
		 * Gets the RES_IN distance
		 * @return float
		 */
		private float getResInDistance() {
			int level = Game.getCurrentLevel();

			if (level < Game.getGameMode().getDifficultyLevel()) {
				return resInDistance;
			} else {
				// Example: distance 100, factor 10, difficulty level 5 gives 70 at level 8 and the
				// floor of 50 from level 10 on.
				return Math.max(resInDistance / 2, resInDistance - (level - Game.getGameMode().getDifficultyLevel()) * difficultyFactor);
			}
		}

		/**
		 * Gets the mutation time
		 * @return int
		 */
		private int getMutationTime() {
			int level = Game.getCurrentLevel();

			// This check comes first, so the doubled time applies whenever level plus offset is
			// zero. Example: 600 ticks, factor 60, difficulty level 3 give 1200 there, 420 at
			// level 6 and the floor of 240 from level 9.
			if (level + Game.getGameMode().getDifficultyOffset() == 0) {
				return mutationTime << 1;
			} else if (level < Game.getGameMode().getDifficultyLevel()) {
				return mutationTime;
			} else {
				return Math.max(240, mutationTime - mutationDifficultyFactor * (level - Game.getGameMode().getDifficultyLevel()));
			}
		}

		/**
		 * Gets the radar blip colour and position
		 */
		public float getRadarBlip(Color color, Vector3i pos) {
			// Wandering bubbles show red; carrying ones switch between white and green every four
			// calls as bit 2 of the counter flips.
			if (phase != ATTACKING && phase != GESTATING) {
				color.set((byte) 255, (byte) 0, (byte) 0);
			} else {
				blipTick++;
				if ((blipTick & 4) == 0) {
					color.set((byte) 255, (byte) 255, (byte) 255);
				} else {
					color.set((byte) 0, (byte) 255, (byte) 0);
				}
			}
			pos.set(position);
			return 1.0f;
		}

	}

	/**
	 * @see xap.features.EntityFeature#doSpawn()
	 */
	protected EntityFeature.EntityInstance doSpawn() {
		// With no blobs to capture, the replacement is spawned instead; if that throws, the
		// exception is handled and null is returned.
		if (BlobFeature.getNumBlobs() == 0) {
			try {
				return (EntityFeature.EntityInstance) spawnGidrahFeature.getReplacement();
			} catch (Exception e) {
				Game.handleException(e);
				return null;
			}
		}
		return new BubbleInstance();
	}

	/**
	 * @see com.shavenpuppy.jglib.Resource#load(Element, Loader)
	 */
	public void load(Element element, Loader loader) throws Exception {
		super.load(element, loader);
		resInDistance = XMLUtil.getFloat(element, "resindistance");
		difficultyFactor = XMLUtil.getFloat(element, "difficultyfactor");
		wobbleAnimation = XMLUtil.getString(element, "wobbleanimation");
		gestateAnimation = XMLUtil.getString(element, "gestateanimation");
		mutationAnimation = XMLUtil.getString(element, "mutationanimation");
		wobbleShadowAnimation = XMLUtil.getString(element, "wobbleshadowanimation");
		gestateShadowAnimation = XMLUtil.getString(element, "gestateshadowanimation");
		mutationShadowAnimation = XMLUtil.getString(element, "mutationshadowanimation");
		mutationTime = XMLUtil.getInt(element, "mutationtime");
		mutationDifficultyFactor = XMLUtil.getInt(element, "mutationdifficultyfactor");
		laughterSoundEffect = XMLUtil.getString(element, "laughtersoundeffect");
		attackStrobe = XMLUtil.getString(element, "attackstrobe");
		mutateStrobe = XMLUtil.getString(element, "mutatestrobe");
		spawnGidrah = XMLUtil.getString(element, "spawngidrah");
	}

	/**
	 * @see com.shavenpuppy.jglib.resources.ResourceFeature#doCreate()
	 */
	protected void doCreate() throws Exception {
		super.doCreate();
		wobbleAnimationResource = (Animation) Resources.get(wobbleAnimation);
		gestateAnimationResource = (Animation) Resources.get(gestateAnimation);
		mutationAnimationResource = (Animation) Resources.get(mutationAnimation);
		wobbleShadowAnimationResource = (Animation) Resources.get(wobbleShadowAnimation);
		gestateShadowAnimationResource = (Animation) Resources.get(gestateShadowAnimation);
		mutationShadowAnimationResource = (Animation) Resources.get(mutationShadowAnimation);
		// The laughter buffer is only looked up when sound is available and otherwise stays null.
		if (Game.hasSound()) {
			laughterSoundEffectResource = (ALBuffer) Resources.get(laughterSoundEffect);
		}
		attackStrobeResource = (ColorSequenceResource) Resources.get(attackStrobe);
		mutateStrobeResource = (ColorSequenceResource) Resources.get(mutateStrobe);
		spawnGidrahFeature = (SpawnReplacement) Resources.get(spawnGidrah);
	}

	/**
	 * @see com.shavenpuppy.jglib.resources.ResourceFeature#doDestroy()
	 */
	protected void doDestroy() {
		super.doDestroy();
		// Only resolved references are cleared; the names read by load stay so doCreate can
		// resolve them again.
		wobbleAnimationResource = null;
		gestateAnimationResource = null;
		mutationAnimationResource = null;
		wobbleShadowAnimationResource = null;
		gestateShadowAnimationResource = null;
		mutationShadowAnimationResource = null;
		laughterSoundEffectResource = null;
		attackStrobeResource = null;
		mutateStrobeResource = null;
		spawnGidrahFeature = null;
	}

	/**
	 * Constructor
	 */
	public BubbleFeature(String name) {
		super(name);
	}

}
