/*
 * Runs a fixed pool of laser beams, each drawn as a blended line between a head and a tail that
 * walk the same Bresenham line from source to target. load reads the tuning values, doCreate
 * resolves the colour sequence, sound and head image and fills the pool, and doSpawn hands out the
 * next free slot. A laser is started with spawn() then fireAt(), advanced by tick() each frame and
 * handed back through doRemove. It goes from POOLED to ZAPPING, may pass to FADING, and returns to
 * POOLED; the static colour and proximity scratch objects are shared by every laser.
 */
package xap.features;

import com.shavenpuppy.jglib.Resource.Loader;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.algorithms.Bresenham;
import com.shavenpuppy.jglib.openal.ALBuffer;
import com.shavenpuppy.jglib.resources.ColorSequenceResource;
import com.shavenpuppy.jglib.sound.SoundEffect;
import com.shavenpuppy.jglib.sprites.Sprite;
import com.shavenpuppy.jglib.sprites.SpriteImage;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.Util;
import com.shavenpuppy.jglib.util.XMLUtil;
import com.shavenpuppy.jglib.vector.Vector3i;

import java.util.ArrayList;

import static org.lwjgl.opengl.GL11.*;
import org.lwjgl.util.Color;
import org.w3c.dom.Element;

import xap.Blob;
import xap.Entity;
import xap.Game;
import xap.Gidrah;
import xap.Laser;

/**
 * Laser Feature
 */
public class LaserFeature extends EntityFeature {

	/** SVUID */
	public static final long serialVersionUID = 1L;
	
	/** Tmp */
	private static final Color fadeColor = new Color();
	
	/** Tmp */
	private static final ArrayList<EntityInstance> proximal = new ArrayList<EntityInstance>();

	/** State - pooled */
	private static final int POOLED = 0;
	/** State - zapping */
	private static final int ZAPPING = 1;
	/** State - fading */
	private static final int FADING = 2;

	/** Laser pool size */
	private int poolSize;

	/** Laser speed */
	private int speed;

	/** Laser fading cycle speed */
	private int faderSpeed;

	/** Per-instance fading distance */
	private int faderDistance;

	/** Color sequence */
	private String colorSeqName;
	
	/** Damage */
	private int damage;
	
	/** Delay */
	private int delay;
	
	/** Sound effect resource name */
	private String soundEffect;

	/** Pitch handicap */
	private float soundPitch;
	
	/** Allocated pool sizes */
	private transient int currentPoolSize;
	
	/** The pool */
	private transient LaserInstance[] pool;
	
	/** The allocated color sequence */
	private transient ColorSequenceResource colorSeq;

	/** The sound effect */
	private transient ALBuffer soundEffectResource;
	
	/** The end sprite image */
	private transient SpriteImage endSpriteImage;
	
	/** The body sprite imate */
	private transient SpriteImage bodySpriteImage;

	/**
	 * Constructor for LaserFeature.
	 */
	public LaserFeature(String name) {
		super(name);
	}

	/**
	 * @see xap.features.EntityFeature#doSpawn()
	 */
	protected EntityInstance doSpawn() {
		// Slots below currentPoolSize are in use and those from it upward are free, so equality
		// means every laser is already out.
		if (currentPoolSize == poolSize) {
			return null;
		}
		// Hands out the first free slot and grows the in-use run by one; the instance keeps the
		// index set in doCreate or by the last swap in returnLaserToPool.
		return pool[currentPoolSize++];
	}
	
	/**
	 * @see xap.features.EntityFeature#doCreate()
	 */
	protected void doCreate() throws java.lang.Exception {
		super.doCreate();
		
		// Load color seq and sound
		colorSeq = (ColorSequenceResource)Resources.get(colorSeqName);
		// Without sound the buffer stays null, and fireAt passes that null on to
		// Game.allocateSound.
		if (Game.hasSound()) {
			soundEffectResource = (ALBuffer)Resources.get(soundEffect);
		}

		// Head sprite image
		endSpriteImage = (SpriteImage)Resources.get("spotlight.16.imagebank.0");
		
		// Allocate pool
		pool = new LaserInstance[poolSize];
		// Each instance records its slot so returnLaserToPool can find it directly; all start
		// pooled because their state defaults to 0.
		for (int i = 0; i < poolSize; i ++) {
			pool[i] = new LaserInstance();
			pool[i].index = i;
		}
	}

	/**
	 * @see xap.Feature#doDestroy()
	 */
	protected void doDestroy() {
		super.doDestroy();
		colorSeq = null;
		soundEffectResource = null;
		pool = null;
		// Zeroed alongside the pool so that the next doCreate starts with every slot free.
		currentPoolSize = 0;
		endSpriteImage = null;
	}

	/**
	 * @see xap.features.EntityFeature#load(Element, Loader)
	 */
	public void load(Element element, Loader loader) throws Exception {
		super.load(element, loader);
		
		// speed and faderspeed are points per tick before speed-shift scaling, faderdistance is
		// the countdown before the tail moves, and delay is only handed back by getAutofireDelay.
		poolSize = XMLUtil.getInt(element, "poolsize");
		speed = XMLUtil.getInt(element, "speed");
		faderSpeed = XMLUtil.getInt(element, "faderspeed");
		faderDistance = XMLUtil.getInt(element, "faderdistance");
		colorSeqName = XMLUtil.getString(element, "colorseq");
		damage = XMLUtil.getInt(element, "damage");
		delay = XMLUtil.getInt(element, "delay");
		soundEffect = XMLUtil.getString(element, "soundeffect");
		soundPitch = XMLUtil.getFloat(element, "soundpitch");
	}
	
	/**
	 * Called to return a laser to the pool
	 * @param laser
	 */
	private void returnLaserToPool(LaserInstance laser) {
		// Keeps the in-use run packed: the last in-use laser moves into this slot and this laser
		// takes the last place, which then falls outside the run. With four in use and index 1
		// returned, pool[3] moves to slot 1, this laser to slot 3, and currentPoolSize becomes 3.
		assert laser.state != POOLED;

		// Remove from original pool slot
		laser.setState(POOLED);
		pool[laser.index] = pool[currentPoolSize - 1];
		// The moved laser must learn its new slot, or a later return would overwrite the wrong
		// entry.
		pool[laser.index].index = laser.index;
		
		// Add to the pool
		pool[currentPoolSize - 1] = laser;
		laser.index = --currentPoolSize;
	}
	
	/**
	 * @see xap.Feature#onNewGame()
	 */
	public void onNewGame() throws Exception {
		super.onNewGame();
		
		// Reset pool
		for (int i = currentPoolSize; --i >= 0; ) {
			// Counts down from the last in-use slot; when remove() reaches doRemove here, each
			// laser is then the last in use, so the swap moves nothing still to be visited.
			pool[i].remove();
		}
	}
	
	/**
	 * @see xap.features.EntityFeature#getAutofireDelay()
	 */
	public int getAutofireDelay() {
		return delay;
	}
	
	/**
	 * A laser
	 */
	private final class LaserInstance extends EntityInstance implements Laser, Laser.Collider {
		
		/**
		 * Slot in the pool array, kept in step with the array by returnLaserToPool.
		 */
		private int index;
		
		/**
		 * The head leads along the firing line and the tail retraces it later; the beam is drawn
		 * between them.
		 */
		private final Bresenham headBresenham = new Bresenham();
		private final Bresenham tailBresenham = new Bresenham();
		
		private int state;
		
		private Sprite headSprite = Game.allocateSprite(this);
		
		/** Tick */
		private int tick;
		
		/** Fade tick */
		private int fadeTick;
		
		/** Playing sound */
		private SoundEffect fx;
		
		/**
		 * Constructor for LaserInstance.
		 */
		LaserInstance() {
			super();
			
			headSprite.setActive(false);
		}

		/**
		 * @see xap.Laser#spawn()
		 */
		public void spawn() {
			// Must precede fireAt, which ticks at once, and tick asserts against a pooled laser.
			// tick restarts the countdown before the tail moves, and fadeTick the colour step used
			// after it.
			setState(ZAPPING);
			headSprite.setActive(true);
			tick = LaserFeature.this.faderDistance;
			fadeTick = 0;
			headSprite.setImage(LaserFeature.this.endSpriteImage);
		}

		/**
		 * Set the state
		 * @param newState
		 */
		private final void setState(int newState) {
			// A request for the current state is ignored, so a repeated fade() does nothing; the
			// asserts allow only POOLED to ZAPPING, ZAPPING to FADING, and an active state back to
			// POOLED.
			if (newState != this.state) {
				switch (newState) {
					case POOLED:
						assert this.state != POOLED : "Invalid state change";
						this.state = POOLED;
						break;
					case ZAPPING:
						assert this.state == POOLED : "Invalid state change";
						this.state = ZAPPING;
						break;
					case FADING:
						assert this.state == ZAPPING : "Invalid state change from " + this.state;
						this.state = FADING;
						break;
					default:
						assert false : "Illegal laser state.";
						break;
				}
			}
		}
		
		/**
		 * @see xap.Laser#isZapping()
		 */
		public final boolean isZapping() {
			if (state == ZAPPING) {
				return true;
			}
			return false;
		}
		
		/**
		 * @see xap.Laser#isFading()
		 */
		 public final boolean isFading() {
			if (state == FADING) {
				return true;
			}
			return false;
		}
		
		/**
		 * @see xap.Laser#isPooled()
		 */
		public final boolean isPooled() {
			if (state == POOLED) {
				return true;
			}
			return false;
		}
		
		/**
		 * @see xap.Laser#fade()
		 */
		public final void fade() {
			setState(FADING);
		}
		
		/**
		 * @see xap.Laser.Collider#canCollide()
		 */
		public boolean canCollide() {
			// Only a zapping beam hits things, so a fading one passes through entities.
			if (state == ZAPPING) {
				return true;
			}
			return false;
		}

		/**
		 * @see xap.Laser.Collider#inCollisionWith(xap.Entity)
		 */
		public void inCollisionWith(Entity dest) {
			// Hands the laser to the target's laser handler; the Blob and Gidrah handlers below
			// route the pair to the current game mode.
			dest.inCollisionWithLaser(this);
		}

		/**
		 * @see xap.Entity#inCollisionWithBlob(xap.Blob)
		 */
		public void inCollisionWithBlob(Blob blob) {
			Game.getGameMode().handleCollision(this, blob);
		}
		
		/**
		 * @see xap.Entity#inCollisionWithGidrah(xap.Gidrah)
		 */
		public void inCollisionWithGidrah(Gidrah gidrah) {
			Game.getGameMode().handleCollision(this, gidrah);
		}
		
		/**
		 * @see xap.features.EntityFeature.EntityInstance#doRemove()
		 */
		protected void doRemove() {
			
			// Kill the sprite
			headSprite.setActive(false);
			
			// Forget the sound
			fx = null;
			
			// The sprite is hidden and the sound dropped before the slot is freed, so a reused
			// instance starts with neither.
			returnLaserToPool(this);
		}
		
		/**
		 * @see xap.Laser#tick()
		 */
		public void tick() {
			// A zapping laser runs both animations, so the fade countdown and tail advance in the
			// same tick as the head and the tail can start chasing before the head stops.
			switch (state) {
				 case POOLED:
					 assert false : "Should never tick a pooled laser";
					 return;
				 case ZAPPING:
					 animateAliveLaser(); /* fall through */
				 case FADING:
					 animateDyingLaser();
					 break;
			 	default:
			 		assert false : "Illegal laser state";
			 		break;
			}
		}

		/**
		 * Animate the laser when it's alive
		 */
		private void animateAliveLaser() {
			// For speed 4 and shift 1 the head moves 8 points this tick. Candidates are gathered
			// once, into the shared proximal list, around a point half a velocity ahead of the
			// head, with a radius covering the whole step plus twice this laser's radius.
			int speed = (LaserFeature.this.speed) << Game.getOptions().getSpeedShift();

			// Query proximal for entities
			calculateProximity(
					FPMath.fpValue(headBresenham.getX()) + (velocity.getX() >> 1),
					FPMath.fpValue(headBresenham.getY()) + (velocity.getY() >> 1),
					FPMath.fpValue(speed) + getRadius() * 2,
					proximal);
			// The count is fixed before stepping, so the candidate set is this tick's snapshot.
			int n = proximal.size();
			
			zap: for (int i = 0; i < speed; i ++) {
		
				// When the head has no more points on its line, the beam starts to fade.
				if (!headBresenham.next()) {
					fade();
					break;
				}
				position.set(
					FPMath.fpValue(headBresenham.getX()),
					FPMath.fpValue(headBresenham.getY()),
					0);

				// Collisions are tested only on even steps, so an 8-point step tests at 4
				// positions.
				if ((i & 1) == 0) {
					for (int j = 0; j < n; j ++) {
						EntityInstance ent = proximal.get(j);
						// Both sides are told of a hit; if handling it stopped the zapping, the
						// rest of the step is abandoned so nothing farther along is hit.
						if (ent != this && ent.isTouching(this)) {
							ent.inCollisionWith(this);
							inCollisionWith(ent);
							if (!isZapping()) {
								break zap;
							}
						}
					}
				}
			}
			
			// Update sound
			if (fx != null) {
				fx.setPosition(
					headBresenham.getX(),
					headBresenham.getY(),
					0.0f,
					this
				);
			}
		}
		
		/**
		 * Animate the laser when it's dying
		 */
		private void animateDyingLaser() {
			// The tail waits for the countdown. While positive it drops by 1 plus the speed shift,
			// the extra only while still above zero: from 10 with shift 1 it goes 8, 6, 4, 2, 0.
			// Then the tail advances faderSpeed shifted by the speed shift points per tick.
			if (tick <= 0) {
				int faderSpeed = (LaserFeature.this.faderSpeed) << Game.getOptions().getSpeedShift();
				for (int i = 0; i < faderSpeed; i ++) {
					// The laser is removed when the tail runs off the line or lands on the head's
					// point.
					if (!tailBresenham.next()) {
						remove();
						break;
					}
					if (tailBresenham.getX() == headBresenham.getX() && tailBresenham.getY() == headBresenham.getY()) {
						remove();
						break;
					}
				}
			} else {
				tick --;
				if (tick > 0) {
					tick -= Game.getOptions().getSpeedShift();
				}
			}
			
			// Update head sprite
			headSprite.setLocation(headBresenham.getX(), headBresenham.getY(), 0);
			// A random fixed-point scale between one and two makes the head glow flicker each
			// tick.
			headSprite.setScale(Util.random(FPMath.ONE, FPMath.TWO));
		}

		/**
		 * @see xap.Laser#fireAt(Vector3i, Vector3i)
		 */
		public void fireAt(Vector3i source, Vector3i target) {
			// Both walkers are plotted over the same line in whole units from the fixed-point
			// vectors, so the tail retraces exactly the head's points.
			position.set(source);
			headBresenham.plot(
				FPMath.intValue(source.getX()),
				FPMath.intValue(source.getY()),
				FPMath.intValue(target.getX()),
				FPMath.intValue(target.getY())
			);
			tailBresenham.plot(
				FPMath.intValue(source.getX()),
				FPMath.intValue(source.getY()),
				FPMath.intValue(target.getX()),
				FPMath.intValue(target.getY())
			);
			// The direction to the target, normalized and then scaled by the shifted speed; it
			// offsets the proximity query and goes to the sound.
			Vector3i.sub(target, position, velocity);
			velocity.normalize();
			velocity.scale(
				LaserFeature.this.speed << Game.getOptions().getSpeedShift()	
			);
			
			// Play sound
			fx = Game.allocateSound(soundEffectResource, position, velocity, this);
			if (fx != null) {
				fx.setPitch(soundPitch, this);
			}
			
			// Ticks at once so the beam takes its first step in the frame it is fired.
			tick();
		}
		
		/**
		 * @see xap.features.EntityFeature.EntityInstance#getDamage()
		 */
		public int getDamage() {
			return LaserFeature.this.damage;
		}
		
		/**
		 * @see xap.features.EntityFeature.EntityInstance#render()
		 */
		public void render() {
			// Drawn with additive blending from the head in full colour to the tail with zero
			// alpha, so the beam fades toward its tail. While zapping the colour index is tick /
			// 4; once fading the head uses fadeTick and also passes that alpha to the head sprite.
			if (state != POOLED) {
				
				// Dragline
				glLineWidth(5.0f + FPMath.floatValue(getRadius()));
				glEnable(GL_BLEND);
				glBlendFunc(GL_SRC_ALPHA, GL_ONE);
				glBegin(GL_LINES);
				if (state == ZAPPING) {
					colorSeq.getColor(tick >> 2, fadeColor);
					glColor4ub(fadeColor.getRedByte(), fadeColor.getGreenByte(), fadeColor.getBlueByte(), fadeColor.getAlphaByte());
				} else {
					colorSeq.getColor(fadeTick, fadeColor);
					glColor4ub(fadeColor.getRedByte(), fadeColor.getGreenByte(), fadeColor.getBlueByte(), fadeColor.getAlphaByte());
					
					headSprite.setAlpha(fadeColor.getAlpha());
				}
				glVertex2f(headBresenham.getX(), headBresenham.getY());
				// While the countdown runs the tail shares the tick colour; after it, each render
				// advances fadeTick, so the fade colour moves on per frame drawn rather than per
				// tick.
				if (tick > 0) {
					colorSeq.getColor(tick >> 2, fadeColor);
					glColor4ub(fadeColor.getRedByte(), fadeColor.getGreenByte(), fadeColor.getBlueByte(), (byte)0);
				} else {
					colorSeq.getColor(fadeTick ++, fadeColor);
					glColor4ub(fadeColor.getRedByte(), fadeColor.getGreenByte(), fadeColor.getBlueByte(), (byte)0);
				}
				glVertex2f(tailBresenham.getX(), tailBresenham.getY());
				glEnd();
				// Width is restored so later line drawing is not widened.
				glLineWidth(1.0f);

			}
		}

		/**
		 * @see xap.Entity#getRadarBlip(Color, Vector3i)
		 */
		public float getRadarBlip(Color color, Vector3i pos) {
			return 0.0f;
		}

	}
}
