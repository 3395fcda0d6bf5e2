/*
 * Builds a burst of particles that drift along with the emitter as it moves. load() reads the
 * particle name, particle count and sound name from XML, and doCreate() resolves them into
 * resources. Each spawned instance plays the sound once and allocates its particles at the
 * emitter's position with zero velocity. On every tick it then shifts each kept particle by the
 * emitter's current velocity.
 */
package xap.emitters;

import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.openal.ALBuffer;
import com.shavenpuppy.jglib.util.XMLUtil;
import com.shavenpuppy.jglib.vector.Vector3i;

import java.util.ArrayList;

import org.w3c.dom.Element;

import xap.Game;
import xap.Particle;
import xap.features.EmitterFeature;
import xap.features.ParticleFeature;

/**
 * An emitter that allocates a bunch of particles as the thing explodes
 */
public class ExplosionEmitterFeature extends EmitterFeature {
	public static final long serialVersionUID = 1L;

	/** Scratch vector */
	private static final Vector3i scratchVector = new Vector3i();

	/** The explosion's particle */
	private String particle;

	/** # of particles to emit */
	private int numParticles;

	/** Sound effect */
	private String soundEffect;

	/**
	 * The emitter instance
	 */
	protected class ExplosionEmitterInstance extends EmitterFeature.EmitterInstance {

		/**
		 * Some explosion particles
		 */
		private final ArrayList particles;

		/**
		 * Constructor
		 */
		protected ExplosionEmitterInstance() {
			// numParticles is read from the enclosing feature here, so load() must have run before
			// any instance is built.
			particles = new ArrayList(numParticles);
		}

		/**
		 * @see xap.features.EmitterFeature.EmitterInstance#doSpawn();
		 */
		protected void doSpawn() {
			Game.allocateSound(soundEffectResource, position, velocity, this);

			for (int i = 0; i < numParticles; i ++) {
				Particle p = particleFeature.allocate(
					position.getX(),
					position.getY(),
					position.getZ(),
					0, 0, 0);
				// Allocation can return null, so the list may hold fewer than numParticles
				// entries, and doTick() moves only those held.
				if (p != null) {
					particles.add(p);
				}
			}
		}

		/**
		 * @see xap.features.EmitterFeature.EmitterInstance#doTick();
		 */
		protected void doTick() {
			int n = particles.size();
			for (int i = 0; i < n; i ++) {
				Particle p = (Particle) particles.get(i);
				p.getPosition(scratchVector);
				// Adds the emitter's velocity to the particle's position, e.g. a position of (10,
				// 0, 0) with a velocity of (2, 1, 0) becomes (12, 1, 0).
				Vector3i.add(scratchVector, velocity, scratchVector);
				p.getPosition().set(scratchVector);
			}
		}

	}

	/** Resources looked up in doCreate() */
	private transient ParticleFeature particleFeature;
	private transient ALBuffer soundEffectResource;

	/**
	 * Constructor
	 */
	public ExplosionEmitterFeature() {
	}

	/**
	 * Constructor
	 */
	public ExplosionEmitterFeature(String name) {
		super(name);
	}

	/**
	 * @see xap.features.EmitterFeature#doSpawn()
	 */
	protected EmitterFeature.EmitterInstance doSpawn() {
		return new ExplosionEmitterInstance();
	}

	/**
	 * @see com.shavenpuppy.jglib.Resource#doCreate
	 */
	protected void doCreate() throws Exception {
		super.doCreate();
		particleFeature = (ParticleFeature) Resources.get(particle);
		if (Game.hasSound()) {
			// Stays null when sound is off, and doSpawn() still passes it to Game.allocateSound().
			soundEffectResource = (ALBuffer) Resources.get(soundEffect);
		}
	}

	/**
	 * @see com.shavenpuppy.jglib.Resource#doDestroy
	 */
	protected void doDestroy() {
		super.doDestroy();
		// Drops the resolved references so that only the names remain until the next doCreate().
		particleFeature = null;
		soundEffectResource = null;
	}

	/**
	 * @see Resource#load(Element, Resource.Loader)
	 */
	public void load(Element element, Resource.Loader loader) throws Exception {
		super.load(element, loader);

		particle = XMLUtil.getString(element, "particle");
		numParticles = XMLUtil.getInt(element, "numparticles");
		soundEffect = XMLUtil.getString(element, "soundeffect");
	}

}
