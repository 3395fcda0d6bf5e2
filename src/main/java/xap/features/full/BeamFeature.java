/*
 * Fires an instant-hit beam. Each instance charges for a set time, then in a single tick walks a
 * Bresenham line from the firer toward a possibly jittered target, testing nearby entities along
 * the way. It then fades while drawn as a blended GL line. Phases advance DORMANT, CHARGING,
 * ZAPPING, FADING, and setPhase asserts each step comes from the one before. tick serves as the
 * charge timer, the count of line points walked, and the fade timer, and it is reset to -1 on each
 * phase change. The static color, proximity list and plotter are scratch objects shared by every
 * beam.
 */
package xap.features.full;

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

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.Color;
import org.w3c.dom.Element;

import xap.Bullet;
import xap.Entity;
import xap.Game;
import xap.Living;
import xap.Player;
import xap.features.EmitterFeature;
import xap.features.EntityFeature;

/**
 * A beam weapon
 */
public class BeamFeature extends EntityFeature {
	public static final long serialVersionUID = 1L;
	
	/** A color */
	private static final Color tempColor = new Color();

	/** Proximal entities */
	private static final ArrayList proximal = new ArrayList();
	
	/** Bresenham plotter */
	private static final Bresenham bresenham = new Bresenham();

	/** Instance states */
	private static final int DORMANT = 0;
	/**
	 * phase starts at DORMANT (0), the field default, so tick does nothing until fireAt switches
	 * the instance to CHARGING.
	 */
	private static final int CHARGING = 1;
	private static final int ZAPPING = 2;
	private static final int FADING = 3;

	/**
	 * @param name
	 */
	public BeamFeature(String name) {
		super(name);
	}
	
	/*
	 * Serializable stuff
	 */

	/** Range */
	private int range;

	/** Color sequence resource name */
	private String colorSequence;

	/** Charging time */
	private int chargingTime;
	
	/** Sound effect */
	private String soundEffect;
	
	/** Emitter name */
	private String emitter;

	/*
	 * Instance stuff
	 */

	/** Transient: color sequence resource */
	private transient ColorSequenceResource colorSequenceResource;

	/** Transient: sound effect resource */
	private transient ALBuffer soundEffectResource;

	/** Transient: emitter */
	private transient EmitterFeature emitterFeature;
	
	/** Transient: end sprite image */
	private transient SpriteImage endSpriteImage;

	/*
	 * Inner class implementing the beam behaviour
	 */
	private class BeamInstance extends EntityInstance implements Bullet {
		
		/** Phase */
		private int phase;
		
		/** Tick */
		private int tick;
		
		/** Firing entity */
		private Living from;
		
		/** Target */
		private final Vector3i target = new Vector3i();
		
		/** Charging sound */
		private SoundEffect chargingSound;
		
		/** End Sprite */
		private Sprite endSprite;

		/**
		 * Constructor
		 */
		BeamInstance() {
		}

		/**
		 * Fire at target
		 */
		public void fireAt(Living from, Vector3i target, int accuracy) {
			// Relies on spawn having already allocated endSprite, which is made visible below.
			this.from = from;
			this.target.set(target);
			
			// Adjust for accuracy
			int aim = Util.random(0, 100);
			// A roll above accuracy scatters the target by (aim - accuracy) * 4 units in a random
			// direction, converted to fixed point. For example, accuracy 80 and a roll of 95 move
			// it 60 units, while any roll at or below accuracy keeps the exact target.
			if (aim > accuracy) {
				double angle = Math.random() * Math.PI * 2.0;				
				this.target.setX(this.target.getX() + FPMath.fpValue(Math.cos(angle) * (aim - accuracy) * 4.0));
				this.target.setY(this.target.getY() + FPMath.fpValue(Math.sin(angle) * (aim - accuracy) * 4.0));
			}
			
			setPhase(CHARGING);
			// The sound is kept so tick can stop it if the firer dies before the beam goes off.
			// soundEffectResource is null when the game has no sound.
			chargingSound = Game.allocateSound(soundEffectResource, from.getPosition(), from.getVelocity(), this);
			endSprite.setActive(true);
		}
		
		/* (non-Javadoc)
		 * @see xap.Entity#inCollisionWith(xap.Entity)
		 */
		public void inCollisionWith(Entity dest) {
			dest.inCollisionWithBullet(this);
		}
		
		/* (non-Javadoc)
		 * @see xap.Entity#canCollide()
		 */
		public boolean canCollide() {
			// ZAPPING lasts only for the doZap call inside one tick, so this is true only while
			// the line is being walked.
			return (phase == ZAPPING);
		}

		/* (non-Javadoc)
		 * @see xap.features.EntityFeature.EntityInstance#doRemove()
		 */
		protected void doRemove() {
			endSprite.deallocate();
		}

		/* (non-Javadoc)
		 * @see xap.Entity#inCollisionWithPlayer(xap.Player)
		 */
		public void inCollisionWithPlayer(Player player) {
			// Ends the zap early: doZap sees the phase leave ZAPPING and stops walking at the
			// current point.
			setPhase(FADING);
		}
		
		/**
		 * Set the instance phase
		 */
		private void setPhase(int newPhase) {
			// tick is reset to -1 on each change because doZap counts line points from it and the
			// fade timer runs from it.
			switch (newPhase) {
				case CHARGING:
					assert phase == DORMANT:"Illegal phase change.";
					phase = newPhase;
					tick = -1;
					break;
				case ZAPPING:
					assert phase == CHARGING:"Illegal phase change.";
					phase = newPhase;
					tick = -1;
					break;
				case FADING:
					assert phase == ZAPPING : "Illegal phase change.";
					phase = newPhase;
					tick = -1;
					
					// position is the last point doZap reached, so the burst appears at the beam's
					// end.
					emitterFeature.spawn(position.getX(), position.getY(), 0, 0, 0, 0);
					break;
				default:
					assert false;
			}
		}

		/* (non-Javadoc)
		 * @see xap.Entity#render()
		 */
		public void render() {
			switch (phase) {
				case DORMANT:
				case CHARGING:
					break;
				case ZAPPING:
					assert false:"Shouldn't be rendering a zapping beam!";
					break;
				case FADING:
					// tick indexes the color sequence, so the line and end sprite change color
					// over the fade.
					colorSequenceResource.getColor(tick, tempColor);
					endSprite.setColors(tempColor.getRed(), tempColor.getGreen(), tempColor.getBlue(), 255);
					GL11.glEnable(GL11.GL_BLEND);
					GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
					// Width is the radius in pixels plus two. The vertex at the firer's current
					// position has alpha 0 and the tip has the sequence alpha, so the line
					// brightens toward its end.
					GL11.glLineWidth(FPMath.floatValue(getRadius()) + 2.0f);
					GL11.glBegin(GL11.GL_LINES);
					GL11.glColor4ub(tempColor.getRedByte(), tempColor.getGreenByte(), tempColor.getBlueByte(), (byte) 0);
					GL11.glVertex2f(FPMath.floatValue(from.getPosition().getX()), FPMath.floatValue(from.getPosition().getY()));
					GL11.glColor4ub(tempColor.getRedByte(), tempColor.getGreenByte(), tempColor.getBlueByte(), tempColor.getAlphaByte());
					GL11.glVertex2f(FPMath.floatValue(position.getX()), FPMath.floatValue(position.getY()));
					GL11.glEnd();
					break;
				default:
					assert false;
			}
		}

		/* (non-Javadoc)
		 * @see xap.Entity#spawn()
		 */
		public void spawn() {
			endSprite = Game.allocateSprite(this);
			endSprite.setImage(endSpriteImage);
			endSprite.setActive(false);
		}

		/* (non-Javadoc)
		 * @see xap.Entity#tick()
		 */
		protected void tick() {
			switch (phase) {
				case DORMANT:
					return;
				case CHARGING:
					if (from.isAlive()) {
						tick += Game.getOptions().getTicksPerFrame();
						if (tick < chargingTime) {
							return;
						}
						// No break: once charged, control falls into ZAPPING so the zap happens in
						// this same tick.
						setPhase(ZAPPING);
					} else {
						chargingSound.stop(this);
						remove();
						return;
					}
				case ZAPPING:
					// doZap leaves the phase at FADING with tick at -1, and the fade timer below
					// starts counting in this same tick.
					doZap();
					// Fall through
				case FADING:
					tick += Game.getOptions().getTicksPerFrame();
					if (tick > colorSequenceResource.getDuration()) {
						remove();
					}
					break;
				default:
					assert false;
			}
		}
		
		/**
		 * Zap!
		 */
		private void doZap() {
			// The beam starts from where the firer is now, not where it was when fired.
			from.getPosition(position);
			
			int dx = position.getX() - target.getX();	
			int dy = position.getY() - target.getY();	
			int length = FPMath.sqrt(FPMath.lmul(dx, dx) + FPMath.lmul(dy, dy));			
			// The proximity search is centred on the midpoint of the two ends, since + binds
			// tighter than >>. Its radius is the segment length plus the beam radius, so it covers
			// the whole line.
			calculateProximity(position.getX() + target.getX() >> 1, position.getY() + target.getY() >> 1, length + getRadius(), proximal);
			int n = proximal.size();
			bresenham.plot(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), FPMath.intValue(target.getX()), FPMath.intValue(target.getY()));
			// tick counts points from -1, so the walk stops after range + 1 points even short of
			// the target; for example, range 100 allows at most 101 points.
			zap: while (bresenham.next() && tick < range) {
				position.set(FPMath.fpValue(bresenham.getX()), FPMath.fpValue(bresenham.getY()), 0);
					// Touch tests run only on every fourth point (tick 0, 4, 8, ...), skipping the
					// beam itself and notifying both sides of a hit.
					if ((++tick & 3) == 0) {
						for (int j = 0; j < n; j++) {
							EntityInstance ent = (EntityInstance) proximal.get(j);
							if (ent != this) {
								if (ent.isTouching(this)) {
									ent.inCollisionWith(this);
									inCollisionWith(ent);
									// A handler may end the zap, as the player one does, which
									// stops the walk at this point.
									if (phase != ZAPPING) {
										break zap;
									}
								}
							}
						}
					}
			}
			endSprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
			// Skipped when a collision already moved to FADING, since setPhase asserts that change
			// happens only from ZAPPING.
			if (phase == ZAPPING) {
				setPhase(FADING);
			}
		}

		/* (non-Javadoc)
		 * @see xap.Entity#getRadarBlip(org.lwjgl.util.Color, com.shavenpuppy.jglib.vector.Vector3i)
		 */
		public float getRadarBlip(Color color, Vector3i pos) {
			return 0.0f;
		}

	}
	
	/* (non-Javadoc)
	 * @see xap.features.EntityFeature#doSpawn()
	 */
	protected EntityInstance doSpawn() {
		return new BeamInstance();
	}
	
	/* (non-Javadoc)
	 * @see com.shavenpuppy.jglib.Resource#load(org.w3c.dom.Element, com.shavenpuppy.jglib.Resource.Loader)
	 */
	public void load(Element element, Loader loader) throws Exception {
		super.load(element, loader);
		
		// range is in line points (pixels); chargingtime is in game ticks, summed through
		// ticksPerFrame.
		range = XMLUtil.getInt(element, "range");
		colorSequence = XMLUtil.getString(element, "colorsequence");
		chargingTime = XMLUtil.getInt(element, "chargingtime");
		soundEffect = XMLUtil.getString(element, "soundeffect");
		emitter = XMLUtil.getString(element, "emitter");
	}

	/* (non-Javadoc)
	 * @see com.shavenpuppy.jglib.Resource#doCreate()
	 */
	protected void doCreate() throws Exception {
		super.doCreate();
		
		colorSequenceResource = (ColorSequenceResource) Resources.get(colorSequence);
		if (Game.hasSound()) {
			soundEffectResource = (ALBuffer) Resources.get(soundEffect);
		}
		emitterFeature = (EmitterFeature) Resources.get(emitter);
		
		// The end sprite image is a fixed resource name rather than an XML setting.
		endSpriteImage = (SpriteImage) Resources.get("spotlight.16.imagebank.0");
	}

	/* (non-Javadoc)
	 * @see com.shavenpuppy.jglib.Resource#doDestroy()
	 */
	protected void doDestroy() {
		super.doDestroy();
		
		colorSequenceResource = null;
		soundEffectResource = null;
		emitterFeature = null;
		endSpriteImage = null;
	}
}
