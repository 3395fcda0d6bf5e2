package xap.emitters;

import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.openal.ALBuffer;
import com.shavenpuppy.jglib.sound.SoundEffect;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.XMLUtil;

import org.w3c.dom.Element;

import xap.Game;
import xap.ThrusterEmitter;
import xap.features.EmitterFeature;
import xap.features.ParticleFeature;

/**
 * A thruster emitter continuously emits particles when thrustOn is true
 */
public class ThrusterEmitterFeature extends EmitterFeature {
	public static final long serialVersionUID = 1L;

	/** Sound effect */
	private String soundEffect;

	/** The particle */
	private String particle;

	/** Initial velocity of particle */
	private int initialVelocity;

	/** # of particles to emit */
	private int numParticles;
	
	/** Whether thruster sounds are looped */
	private boolean looped;

	/**
	 * The emitter instance
	 */
	private class ThrusterEmitterInstance extends EmitterFeature.EmitterInstance implements ThrusterEmitter {

		/** The angle */
		private int angle;

		/** The sound effect */
		private SoundEffect soundEffect;

		/** Whether thrust is on or not */
		private boolean thrustOn;

		/**
		 * Constructor
		 */
		ThrusterEmitterInstance() {
		}

		/**
		 * @see xap.features.EmitterFeature.EmitterInstance#doRemove()
		 */
		protected void doRemove() {
			super.doRemove();
			if (soundEffect != null) {
				soundEffect.stop(this);
			}
		}

		/**
		 * @see xap.features.EmitterFeature.EmitterInstance#doTick()
		 */
		protected void doTick() {
			// Emit the particles
			if (thrustOn) {
				// Angles use 65536 units per full turn, so angle 16384 is a quarter turn, giving
				// vx ≈ 0 and vy = initialVelocity. The speed is rotated in doubles, converted back
				// to fixed point, then shifted left by the speed shift option.
				int vx = FPMath.fpValue(FPMath.doubleValue(initialVelocity)*Math.cos(2*Math.PI*angle/65536.0)) << Game.getOptions().getSpeedShift();
				int vy = FPMath.fpValue(FPMath.doubleValue(initialVelocity)*Math.sin(2*Math.PI*angle/65536.0)) << Game.getOptions().getSpeedShift();

				for (int i = 0; i < numParticles; i ++) {
					// Particles are emitted at z = 0 whatever the emitter's z, and a null return
					// is ignored.
					particleFeature.allocate(
						position.getX(),
						position.getY(),
						0,
						vx,
						vy,
						0
					);
				}
			}
		}
		
		protected void doSpawn() {
			// Nothing happens until thrust is turned on
		}

		/**
		 * @see xap.ThrusterEmitter#setThrustOn(boolean)
		 */
		public void setThrustOn(boolean on) {
			// The sound changes only on a transition, so repeating the same state does nothing to
			// it.
			if (on && !thrustOn) {
				// Start it up!
				soundEffect = Game.allocateSound(soundEffectResource, position, velocity, this);
				// A looped sound starts silent and fades up to the buffer's own gain; a non-looped
				// one plays as allocated.
				if (soundEffect != null && looped) {
					soundEffect.setLooped(true, this);
					soundEffect.setGain(0.0f, this);
					soundEffect.setFade(5, soundEffectResource.getGain(), false, this);
				}
			} else if (!on && thrustOn && soundEffect != null) {
				soundEffect.setFade(5, 0.0f, true, this);
				// Dropping the reference makes the next switch-on allocate a new sound.
				soundEffect = null;
			}

			// Updated last because the checks above need the previous state.
			thrustOn = on;
		}

		/**
		 * @see xap.ThrusterEmitter#setAngle(int)
		 */
		public void setAngle(int angle) {
			this.angle = angle;
		}

	}

	/** Resources looked up in doCreate() */
	private transient ALBuffer soundEffectResource;
	private transient ParticleFeature particleFeature;

	/**
	 * Constructor
	 */
	public ThrusterEmitterFeature() {
	}

	/**
	 * Constructor
	 */
	public ThrusterEmitterFeature(String name) {
		super(name);
	}

	/**
	 * @see xap.features.EmitterFeature#doSpawn()
	 */
	protected EmitterFeature.EmitterInstance doSpawn() {
		return new ThrusterEmitterInstance();
	}

	/**
	 * @see Resource#load(Element, Resource.Loader)
	 */
	public void load(Element element, Resource.Loader loader) throws Exception {
		super.load(element, loader);
		initialVelocity = FPMath.fpValue(XMLUtil.getFloat(element, "initialvelocity"));
		particle = XMLUtil.getString(element, "particle");
		soundEffect = XMLUtil.getString(element, "soundeffect");
		numParticles = XMLUtil.getInt(element, "numparticles");
		looped = XMLUtil.getBoolean(element, "looped", true);
	}

	/**
	 * @see com.shavenpuppy.jglib.Resource#doCreate
	 */
	protected void doCreate() throws Exception {
		super.doCreate();
		particleFeature = (ParticleFeature) Resources.get(particle);
		if (Game.hasSound()) {
			soundEffectResource = (ALBuffer) Resources.get(soundEffect);
		}
	}

	/**
	 * @see com.shavenpuppy.jglib.Resource#doDestroy
	 */
	protected void doDestroy() {
		super.doDestroy();
		particleFeature = null;
		soundEffectResource = null;
	}

}
