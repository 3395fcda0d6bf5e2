package xap.emitters;

import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.openal.ALBuffer;
import com.shavenpuppy.jglib.sound.SoundEffect;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.Util;
import com.shavenpuppy.jglib.util.XMLUtil;
import com.shavenpuppy.jglib.vector.Vector3i;

import org.w3c.dom.Element;

import xap.Game;
import xap.Particle;
import xap.features.EmitterFeature;
import xap.features.ParticleFeature;

/**
 * A generic emitter definition. Emits trail particles by distance moved or by time interval.
 */
public class GenericEmitterFeature extends EmitterFeature {
	public static final long serialVersionUID = 1L;

	/** Used for calculating distances */
	private static final Vector3i distanceCalc = new Vector3i();

	/** Minimum squared distance (fixed point) moved between emissions */
	protected int minDistance;
	/** Maximum squared distance (fixed point) moved between emissions */
	protected int maxDistance;
	/** The time interval minimum value */
	protected int minInterval;
	/** The timer interval max value */
	protected int maxInterval;
	/** The trail particle to allocate */
	protected String particle;
	/** # of particles to allocate for each emission */
	protected int numParticles;
	/** The sound effect to play */
	protected String soundEffect;

	/** The emitter instance */
	protected class GenericEmitterInstance extends EmitterFeature.EmitterInstance {

		/** The last position */
		private final Vector3i lastPosition = new Vector3i();

		/** The sound effect */
		private SoundEffect soundEffectInstance;

		/** Next trail distance */
		private int nextEmissionDistance;

		/** Next trail tick */
		private int nextEmissionTick;

		/**
		 * Constructor
		 */
		protected GenericEmitterInstance() {
		}

		/**
		 * @see xap.features.EmitterFeature.EmitterInstance#doTick()
		 */
		protected void doTick() {
			if (soundEffectInstance != null) {
				// Keeps the sound on the emitter each tick; fixed-point coordinates are converted
				// to floats for the sound calls.
				soundEffectInstance.setPosition(FPMath.floatValue(position.getX()), FPMath.floatValue(position.getY()), FPMath.floatValue(position.getZ()), this);
				soundEffectInstance.setVelocity(FPMath.floatValue(velocity.getX()), FPMath.floatValue(velocity.getY()), FPMath.floatValue(velocity.getZ()), this);
			}

			// Without a particle attribute, particleFeature is null and the emitter only moves its
			// sound.
			if (particleFeature != null) {
				// Calculate some distances
				Vector3i.sub(position, lastPosition, distanceCalc);
				// lengthSquared() is compared against the squared thresholds from load(), which
				// avoids a square root. The distance trigger only counts when minDistance > 0, and
				// the time trigger only when minInterval > 0; with both at 0 the emitter never
				// emits.
				int distanceMoved = (int) distanceCalc.lengthSquared();

				// Emit a trail?
				if ((distanceMoved >= nextEmissionDistance && minDistance > 0) || (getTick() > nextEmissionTick && minInterval > 0)) {
					// Yes, emit a few particles of trail
					Vector3i position = getPosition();
					// Distance is measured from the last emission point, not from spawn.
					lastPosition.set(position);

					// Calculate next emission
					nextEmissionDistance = Util.random(minDistance, maxDistance);
					// Both the next distance and the next tick are drawn afresh between their min
					// and max on each emission.
					nextEmissionTick = getTick() + Util.random(minInterval, maxInterval);

					// Allocate some trail particles
					for (int i = 0; i < numParticles; i ++) {

						// Allocate a particle
						Particle p = particleFeature.allocate(
							position.getX(),
							position.getY(),
							position.getZ(),
							0, 0, 0
						);

						// Trail allocation failure means no more particles, so emitters should die
						if (p == null) {
							// A null particle ends this emitter at once, and the rest of this
							// emission's particles are not allocated.
							setActive(false);
							return;
						}

					}
				}
			}
		}

		/**
		 * @see xap.features.EmitterFeature.EmitterInstance#doRemove();
		 */
		protected void doRemove() {
			super.doRemove();
			soundEffectInstance = null;
		}

		/**
		 * @see xap.features.EmitterFeature.EmitterInstance#doSpawn()
		 */
		protected void doSpawn() {
			if (soundEffect != null) {
				soundEffectInstance = Game.allocateSound(soundEffectResource, position, velocity, this);
			}
		}

	}

	/** The particle */
	protected transient ParticleFeature particleFeature;

	/** The sound effect */
	protected transient ALBuffer soundEffectResource;

	/**
	 * Constructor
	 */
	public GenericEmitterFeature() {
	}

	/**
	 * Constructor
	 */
	public GenericEmitterFeature(String name) {
		super(name);
	}

	/**
	 * @see xap.features.EmitterFeature#doSpawn()
	 */
	protected final EmitterFeature.EmitterInstance doSpawn() {
		return new GenericEmitterInstance();
	}

	/**
	 * @see com.shavenpuppy.jglib.Resource#load(org.w3c.dom.Element, com.shavenpuppy.jglib.Resource.Loader)
	 */
	public void load(Element element, Resource.Loader loader) throws Exception {
		super.load(element, loader);

		particle = XMLUtil.getString(element, "particle", null);
		numParticles = XMLUtil.getInt(element, "numparticles");
		float fminDistance = XMLUtil.getFloat(element, "mindistance", 0f);
		// Distances are squared before conversion so they match lengthSquared(); a mindistance of
		// 2.0 becomes 4.0 before fixed-point conversion.
		fminDistance *= fminDistance;
		float fmaxDistance = XMLUtil.getFloat(element, "maxdistance", 0f);
		fmaxDistance *= fmaxDistance;
		minDistance = FPMath.fpValue(fminDistance);
		maxDistance = FPMath.fpValue(fmaxDistance);
		// A mininterval of 0, the default, disables timed emission.
		minInterval = XMLUtil.getInt(element, "mininterval", 0);
		maxInterval = XMLUtil.getInt(element, "maxinterval", 0);
		soundEffect = XMLUtil.getString(element, "soundeffect", null);
	}

	/**
	 * @see com.shavenpuppy.jglib.Resource#doCreate()
	 */
	protected void doCreate() throws Exception {
		if (particle != null) {
			particleFeature = (ParticleFeature) Resources.get(particle);
		}
		if (Game.hasSound() && soundEffect != null) {
			soundEffectResource = (ALBuffer) Resources.get(soundEffect);
		}
	}

	/**
	 * @see com.shavenpuppy.jglib.Resource#doDestroy()
	 */
	protected void doDestroy() {
		super.doDestroy();
		particleFeature = null;
		soundEffectResource = null;
	}

}
