/*
 * Runs the player's smart bomb: a single registered feature reads its damage, radius, timing,
 * sound, shake and strobe settings from XML, and fire() lazily creates it and then spawns an
 * instance. Each instance appears at the player's position, starts the sound, shake and strobe,
 * and then, tick by tick, grows its collision radius along a cosine curve while a train of
 * staggered blast rings expands and fades. The instance removes itself once every ring has
 * finished. Any entity it collides with is handed the instance so it can read the damage.
 */
package xap.features;

import com.shavenpuppy.jglib.Resource.Loader;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.interpolators.CosineInterpolator;
import com.shavenpuppy.jglib.openal.ALBuffer;
import com.shavenpuppy.jglib.resources.ColorSequenceResource;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.Util;
import com.shavenpuppy.jglib.util.XMLUtil;
import com.shavenpuppy.jglib.vector.Vector3i;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.Color;
import org.w3c.dom.Element;

import xap.Entity;
import xap.Game;
import xap.SmartBomb;
import xap.effects.StrobeEffect;

/**
 * A smart bomb feature
 */
public class SmartBombFeature extends EntityFeature {

	// Feature details
	public static final long serialVersionUID = 1L;
	
	// Shared
	private static SmartBombFeature smartBombFeature;
	
	// Temps
	private final static Color tempColor0 = new Color();
	/**
	 * Shared scratch colours that each Blast.render overwrites before use, so only one ring's
	 * colours are live at a time.
	 */
	private final static Color tempColor1 = new Color();

	// Instance Attributes
	private int damage;					// Damage caused by this smart bomb
	private float blastRadius;			// Max radius of blast
	private String colorSequence;		// The color sequence to use to fill in the blast wave
	private int duration;				// How long it lasts
	private int numBlastWaves;			// How many blast waves there are
	private String soundEffect;			// The sound effect played.
	private int shakeDuration;			// How long the screen shakes.
	private int shakeMagnitude;			// How much the screen shakes by
	private String strobe;				// The strobe effect to use

	// Instance resources 
	private transient ColorSequenceResource colorSequenceResource;	// The color sequence to use to fill in the blast wave
	private transient ALBuffer soundEffectResource;				// The sound effect played.
	private transient ColorSequenceResource strobeResource;		// The strobe effect to use
				
	/**
	 * One live bomb; its own tick drives the collision radius, while the Blast array drives
	 * drawing and lifetime.
	 */
	private final class SmartBombInstance extends EntityFeature.EntityInstance implements SmartBomb {

		private int tick;					// Current tick count

		// Blast waves
		private class Blast {
			
			/**
			 * Negative while the ring is still waiting to start, and then counts up from zero.
			 */
			int tick;
			boolean active;
			
			Blast() {
			}
			
			/**
			 * Puts the ring in its waiting state and returns its total wait, so that the caller
			 * can pass it in as the next ring's delay and the waits add up; with random draws of 5
			 * then 6, ring 0 starts at -5 and ring 1 at -11.
			 */
			int init(int delay) {
				int waitDuration = delay + Util.random(4, 8);
				tick = -waitDuration;
				active = true;
				return waitDuration;
			}
			
			/**
			 * Ends the ring when tick reaches the unshifted duration field, while render and the
			 * instance radius divide by the duration shifted by the speed option.
			 */
			void tick() {
				if (!active) {
					return;
				}
				
				tick ++;
				if (tick >= duration) {
					active = false;
				}			
			}
			
			void render() {
				if (!active || tick < 0) {
					return;
				}
				
				// The outer edge takes the sequence colour at the current tick, and the inner edge
				// takes the colour from five ticks earlier (clamped at 0) with alpha forced to
				// zero, so the ring fades towards its centre.
				colorSequenceResource.getColor(tick, tempColor0);
				colorSequenceResource.getColor(Math.max(0, tick - 5), tempColor1);
				tempColor1.setAlpha(0);

				int duration = SmartBombFeature.this.duration >> Game.getOptions().getSpeedShift();
				// The outer radius is taken at this tick and the inner one at the previous tick,
				// so each frame draws a band one tick's growth wide; at tick 0 both are 0 and the
				// band has no area.
				float outerRadius = CosineInterpolator.instance.interpolate(0, blastRadius, (float) tick / (float) duration);
				float innerRadius = CosineInterpolator.instance.interpolate(0, blastRadius, (float) Math.max(0, tick - 1) / (float) duration);

				GL11.glBegin(GL11.GL_TRIANGLE_STRIP);
				// Steps of 12 degrees from 0 to 360 inclusive give 31 inner/outer vertex pairs,
				// and the last pair repeats the first so the strip closes into a ring.
				for (int i = 0; i <= 360; i += 12) {
					
					GL11.glColor4ub(tempColor1.getRedByte(), tempColor1.getGreenByte(), tempColor1.getBlueByte(), tempColor1.getAlphaByte());
					GL11.glVertex2f(FPMath.floatValue(position.getX()) + (float) Math.cos(Math.toRadians(i)) * innerRadius, FPMath.floatValue(position.getY()) + (float) Math.sin(Math.toRadians(i)) * innerRadius);
				
					GL11.glColor4ub(tempColor0.getRedByte(), tempColor0.getGreenByte(), tempColor0.getBlueByte(), tempColor0.getAlphaByte());
					GL11.glVertex2f(FPMath.floatValue(position.getX()) + (float) Math.cos(Math.toRadians(i)) * outerRadius, FPMath.floatValue(position.getY()) + (float) Math.sin(Math.toRadians(i)) * outerRadius);
				}
				GL11.glEnd();
				
			}
			
		}
		
		private final Blast[] blast;

		SmartBombInstance() {

			super();			
			// Built at spawn time from numBlastWaves; when that is 0 the array is empty and the
			// first tick removes the instance.
			blast = new Blast[numBlastWaves];
			
			int delay = 0;
			for (int i = 0; i < blast.length; i ++) {			
				blast[i] = new Blast();
				delay = blast[i].init(delay);
			}
			
		}
		
		public void spawn() {
			position.set(PlayerFeature.getPlayer().getPosition());
			Game.allocateBackgroundSound(soundEffectResource, this);
			Game.shake(shakeDuration, shakeMagnitude);
			StrobeEffect.spawn(strobeResource);
		}

		protected void doRemove() {
		}

		protected void tick() {
			tick ++;
			int duration = SmartBombFeature.this.duration >> Game.getOptions().getSpeedShift();
			// Past the shifted duration the radius stays at its last value, converted from float
			// to the fixed-point form setRadius takes.
			if (tick <= duration) {
				setRadius(FPMath.fpValue(CosineInterpolator.instance.interpolate(0, blastRadius, (float) tick / (float) duration)));
			}
			
			boolean dontRemove = false;
			for (int i = 0; i < blast.length; i ++) {
				blast[i].tick();
				if (blast[i].active) {
					dontRemove = true;
				}
			}
			// The bomb stays alive only while at least one ring is still waiting or active.
			if (!dontRemove) {
				remove();
			}
		}

		public boolean canCollide() {
			return true;
		}

		public int getDamage() {
			return damage;
		}

		public void inCollisionWith(Entity entity) {
			entity.inCollisionWithSmartBomb(this);
		}

		public void render() {
			
			GL11.glEnable(GL11.GL_BLEND);
			// Additive blending (source alpha, one) makes overlapping rings brighten each other;
			// the blend function and flag are set back to ONE, ZERO and off afterwards.
			GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
			
			for (int i = 0; i < blast.length; i ++) {
				blast[i].render();
			}
			
			GL11.glBlendFunc(GL11.GL_ONE, GL11.GL_ZERO);
			GL11.glDisable(GL11.GL_BLEND);
			
		}

		/**
		 * Returns 0 and leaves both arguments untouched.
		 */
		public float getRadarBlip(Color radarBlipColor, Vector3i blipPosition) {
			return 0;
		}
		
	}
	
	public SmartBombFeature(String name) {
		super(name);
	}

	public void load(Element element, Loader loader) throws Exception {
		super.load(element, loader);
		
		damage = XMLUtil.getInt(element, "damage");
		blastRadius = XMLUtil.getFloat(element, "blastradius");
		duration = XMLUtil.getInt(element, "duration");
		colorSequence = XMLUtil.getString(element, "colorsequence");
		numBlastWaves = XMLUtil.getInt(element, "numblastwaves");
		soundEffect = XMLUtil.getString(element, "soundeffect");
		shakeDuration = XMLUtil.getInt(element, "shakeduration");
		shakeMagnitude = XMLUtil.getInt(element, "shakemagnitude");
		strobe = XMLUtil.getString(element, "strobe");
	}

	protected void doCreate() throws Exception {
		colorSequenceResource = (ColorSequenceResource) Resources.get(colorSequence);
		// Without sound, soundEffectResource stays null and is still passed on to
		// Game.allocateBackgroundSound in spawn().
		if (Game.hasSound()) {
			soundEffectResource = (ALBuffer) Resources.get(soundEffect);
		}
		strobeResource = (ColorSequenceResource) Resources.get(strobe);
	}

	protected void doDestroy() {
		colorSequenceResource = null;
		soundEffectResource = null;
		strobeResource = null;
	}

	public void register() {
		super.register();
		// Only one smart bomb feature may be registered at a time; the static field is what fire()
		// and getSmartBombRadius() read.
		assert smartBombFeature == null;
		smartBombFeature = this;
	}
	
	public void deregister() {
		super.deregister();
		smartBombFeature = null;
	}
	
	protected EntityInstance doSpawn() {
		return new SmartBombInstance();
	}

	/**
	 * Depends on register() having run; the resources are loaded on the first call only, and every
	 * call then spawns a new instance.
	 */
	public static void fire() throws Exception {
		if (! smartBombFeature.isCreated()) {
			smartBombFeature.create();
		}
		smartBombFeature.spawn();
	}

	public static int getSmartBombRadius() {
		// Gives the configured maximum radius in the fixed-point form used for positions.
		return FPMath.fpValue(smartBombFeature.blastRadius);
	}
	
}
