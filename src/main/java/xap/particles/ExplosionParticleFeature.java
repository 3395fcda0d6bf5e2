package xap.particles;

import com.shavenpuppy.jglib.Resource.Loader;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.util.XMLUtil;

import org.w3c.dom.Element;

import xap.Emitter;
import xap.features.EmitterFeature;
import xap.features.ParticleFeature;

/**
 * An explosion particle.
 */
public class ExplosionParticleFeature extends SimplePointParticleFeature {
	
	public static final long serialVersionUID = 1L;

	// Information for smoke
	private String smokeEmitter;
	private float fractionSmoky;

	// Runtime attributes for smoke
	private transient EmitterFeature smokeEmitterFeature; 
	
	/**
	 * A Particle
	 */
	private class ExplosionParticleInstance extends SimplePointParticleInstance {
		
		private Emitter smokeEmitterInstance;
		
		/**
		 * CTOR
		 */
		ExplosionParticleInstance() {
		}


		/**
		 * Called when we're destroyed: removes any smoke emitter
		 */
		protected void doPointParticleDeallocate() {

			// The emitter is removed here so it does not outlive the particle that carries it.
			if (smokeEmitterInstance != null) {
				smokeEmitterInstance.remove();
				smokeEmitterInstance = null;
			}
		}
		
		/**
		 * Called when we're spawned: a fraction of particles emit smoke
		 */
		protected void doSimplePointParticleSpawn() {
			// fractionSmoky is the chance per spawn, e.g. 0.25 gives smoke to about one particle
			// in four. It is only loaded when a smoke emitter is named, and only then is the
			// emitter feature resolved.
			if (smokeEmitterFeature != null && Math.random() < fractionSmoky) {
				smokeEmitterInstance = smokeEmitterFeature.spawn(position.getX(), position.getY(), position.getZ(), 0, 0, 0);
			}
		}
		
		/**
		 * Called every tick: keeps the smoke emitter with the particle
		 */
		protected void doTick() {
			// The particle moves first, so the emitter is placed at this tick's position.
			super.doTick();

			if (smokeEmitterInstance != null) {
				smokeEmitterInstance.setPosition(position.getX(), position.getY(), position.getZ());
				
				// Once the emitter has gone inactive it is dropped, so later ticks and
				// deallocation skip it.
				if (!smokeEmitterInstance.isActive()) {
					smokeEmitterInstance.remove();
					smokeEmitterInstance = null;
				}
			}
		}
	}
	
	/**
	 * CTOR
	 */
	public ExplosionParticleFeature() {
	}

	/**
	 * CTOR
	 * @param id
	 */
	public ExplosionParticleFeature(String id) {
		super(id);
	}
	
	/**
	 * Create particle instance
	 */
	protected ParticleInstance createParticle() {
		return new ExplosionParticleInstance();
	}

	public void load(Element xml, Loader loader) throws Exception {
		super.load(xml, loader);

		smokeEmitter = XMLUtil.getString(xml, "smokeemitter", null);
		if (smokeEmitter != null) {
			fractionSmoky = XMLUtil.getFloat(xml, "fractionsmoky");
		}
	}
	
	protected void doCreate() throws Exception {
		super.doCreate();
		
		if (smokeEmitter != null) {
			smokeEmitterFeature = (EmitterFeature) Resources.get(smokeEmitter);
		}
	}
}
