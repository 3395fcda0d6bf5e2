package xap.emitters;

import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.interpolators.CosineInterpolator;
import com.shavenpuppy.jglib.interpolators.Interpolator;
import com.shavenpuppy.jglib.interpolators.LinearInterpolator;
import com.shavenpuppy.jglib.interpolators.SineInterpolator;
import com.shavenpuppy.jglib.openal.ALBuffer;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.XMLUtil;
import com.shavenpuppy.jglib.vector.Vector3i;

import org.w3c.dom.Element;

import xap.Game;
import xap.Particle;
import xap.features.EmitterFeature;
import xap.features.ParticleFeature;

/**
 * An emitter that emits a flechette shape that grows out of a central point.
 * The shape can grow outwards or inwards.
 */
public class FlechetteEmitterFeature extends EmitterFeature {
	public static final long serialVersionUID = 1L;

	/** Number of particles to emit */
	private int numParticles;

	/** Name of the particle to use */
	private String particle;

	/** Name of sound effect to use */
	private String soundEffect;
	
	/** The amount of rotation applied to the flechette per tick */
	private int rotation;
	
	/** The initial radius (or equivalent to radius if using a different interpolator) */
	private int initialRadius;
	
	/** The final radius (or equivalent to radius if using a different interpolator) */
	private int finalRadius;
	
	/** The interpolator to use: linear, cosine or sine */
	private String interpolator;

	/** The emitter instance */
	protected class FlechetteEmitterInstance extends EmitterFeature.EmitterInstance {

		/** The particles for the flechette shape */
		protected final Particle[] flechette;

		/**
		 * Constructor
		 */
		protected FlechetteEmitterInstance() {
			flechette = new Particle[numParticles];
		}

		/**
		 * @see xap.features.EmitterFeature.EmitterInstance#doTick();
		 */
		protected void doTick() {
			// Time counts from the end of the delay, so the interpolation fraction runs from 0 at
			// the delay to 1 at the duration. The duration must exceed the delay or the division
			// has a zero divisor.
			int time = getTick() - getDelay();
			
			// Calculate the size of the flechette at this point
			int currentRadius = interpolatorInstance.interpolate(initialRadius, finalRadius, FPMath.div(time, getDuration() - getDelay()));
			
			// Calculate the rotation amount
			int rotateAngle = time * rotation;

			// (i << 16) / numParticles spreads the particles evenly over 0..65536; for example, 4
			// particles give 0, 16384, 32768 and 49152. rotateAngle then turns the whole shape by
			// rotation units per tick.
			for (int i = 0; i < numParticles; i ++) {
				Particle p = flechette[i];
				// Slots whose allocation failed in doSpawn() are null and are never positioned.
				if (p != null) {
					Vector3i pos = p.getPosition();

					// Calculate the angle of this particle, starting off on the right hand side
					int angle = ((i << 16)/numParticles) + rotateAngle;
					
					// Position the particles
					pos.set(position);
					// Resetting to the emitter's position first keeps the shape centred on the
					// emitter as it moves; z stays at the emitter's z.
					pos.translate(
						FPMath.mul(currentRadius, FPMath.cos(angle)), 
						FPMath.mul(currentRadius, FPMath.sin(angle)), 
						0);
				}
			}
		}

		/**
		 * @see xap.features.EmitterFeature.EmitterInstance#doSpawn();
		 */
		protected void doSpawn() {
			for (int i = 0 ; i < numParticles; i ++) {
				// Particles start with zero velocity because doTick() sets every position
				// directly.
				flechette[i] = particleResource.allocate(
					position.getX(),
					position.getY(),
					position.getZ(),
					0, 0, 0
				);
			}
			
			if (soundEffectResource != null) {
				Game.allocateSound(soundEffectResource, position, velocity, this);
			}
		}

	}

	/** Resources looked up in doCreate() */
	private transient ParticleFeature particleResource;
	private transient ALBuffer soundEffectResource;
	private transient Interpolator interpolatorInstance;

	/**
	 * Constructor
	 */
	public FlechetteEmitterFeature() {
	}

	/**
	 * Constructor
	 */
	public FlechetteEmitterFeature(String name) {
		super(name);
	}

	/**
	 * @see xap.features.EmitterFeature#doSpawn()
	 */
	protected EmitterFeature.EmitterInstance doSpawn() {
		return new FlechetteEmitterInstance();
	}

	/**
	 * @see com.shavenpuppy.jglib.Resource#load(org.w3c.dom.Element, com.shavenpuppy.jglib.Resource.Loader)
	 */
	public void load(Element element, Resource.Loader loader) throws Exception {
		super.load(element, loader);
		numParticles = XMLUtil.getInt(element, "numparticles");
		particle = XMLUtil.getString(element, "particle");
		// Radii are stored as fixed point; rotation below is a raw int added per tick.
		initialRadius = FPMath.fpValue(XMLUtil.getFloat(element, "initialradius"));
		finalRadius = FPMath.fpValue(XMLUtil.getFloat(element, "finalradius"));
		interpolator = XMLUtil.getString(element, "interpolator");
		soundEffect = XMLUtil.getString(element, "soundeffect", null);
		rotation = XMLUtil.getInt(element, "rotation", 0);
	}

	/**
	 * @see com.shavenpuppy.jglib.Resource#doCreate()
	 */
	protected void doCreate() throws Exception {
		super.doCreate();
		particleResource = (ParticleFeature) Resources.get(particle);
		
		if (Game.hasSound()) {
			if (soundEffect != null) {
				soundEffectResource = (ALBuffer) Resources.get(soundEffect);
			}
		}
		
		// interpolator must be linear, cosine or sine. With assertions disabled, any other name
		// leaves interpolatorInstance null.
		if (interpolator.equals("linear")) {
			interpolatorInstance = LinearInterpolator.instance;
		} else if (interpolator.equals("cosine")) {
			interpolatorInstance = CosineInterpolator.instance;
		} else if (interpolator.equals("sine")) {
			interpolatorInstance = SineInterpolator.instance;
		} else {
			assert false : "Unknown interpolator '"+interpolator+"'";
		}
	}

	/**
	 * @see com.shavenpuppy.jglib.Resource#doDestroy()
	 */
	protected void doDestroy() {
		super.doDestroy();
		soundEffectResource = null;
		particleResource = null;
	}
}
