/*
 * A point particle whose colour and motion are driven by loaded resources. load reads the colour
 * sequence name and builds spawning and movement resources from the same XML element; doCreate
 * resolves the colour sequence. Each particle instance asks those resources for its own helpers in
 * its constructor, initialises them on every spawn, and each tick samples the colour sequence into
 * the colour that PointParticleFeature writes to its buffer before advancing the movement.
 * Instances must therefore be constructed only after load.
 */
package xap.particles;

import com.shavenpuppy.jglib.Resource.Loader;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.resources.ColorSequenceResource;
import com.shavenpuppy.jglib.util.XMLUtil;
import com.shavenpuppy.jglib.vector.Vector3i;

import org.lwjgl.util.Color;
import org.w3c.dom.Element;

import xap.ParticleMovement;
import xap.ParticleSpawning;
import xap.features.ParticleFeature;
import xap.resources.ParticleMovementResource;
import xap.resources.ParticleSpawningResource;

/**
 * A simple point particle
 */
public class SimplePointParticleFeature extends PointParticleFeature {
	
	public static final long serialVersionUID = 1L;

	/** Scratch values */
	protected static final Vector3i tempVector = new Vector3i();
	protected static final Color tempColor = new Color();

	// Movement scheme
	private ParticleSpawningResource spawnHandler;
	/**
	 * Both are built by load; each particle instance calls spawn on them for its own helper
	 * objects.
	 */
	private ParticleMovementResource movementHandler;

	// Runtime attributes
	private transient ColorSequenceResource colorSequenceResource;

	// Information for colour
	private String colorSequence;

	/**
	 * A Particle
	 */
	protected class SimplePointParticleInstance extends PointParticleInstance {
		
		/** Helpers */
		protected final ParticleMovement movement;
		/**
		 * Created once in the constructor and re-initialised on each spawn, so an instance reused
		 * from the pool keeps the same helper objects.
		 */
		protected final ParticleSpawning spawning;
		
		/**
		 * CTOR
		 */
		@SuppressWarnings("synthetic-access")
		SimplePointParticleInstance() {
			// Needs load to have set both handlers first; a null handler here would throw.
			this.movement = movementHandler.spawn();
			this.spawning = spawnHandler.spawn();
		}

		/**
		 * Called every tick
		 */
		protected void doTick() {
			
			if (colorSequenceResource != null) {
				// Writes into the inherited color, which write() copies into the colour bytes;
				// without a sequence the colour is left as it was.
				colorSequenceResource.getColor(getTick(), color);
			}
			
			// Tick movement scheme
			movement.tick();
		}
		
		/**
		 * Called when the new particle is spawned from the pool
		 */
		@SuppressWarnings("synthetic-access")
		protected final void doPointParticleSpawn() {
			
			// Spawning is initialised before movement, and the subclass hook runs last, after both
			// have set up the particle.
			spawning.init(this);
			movement.init(this);
			
			doSimplePointParticleSpawn();
		}
		
		/**
		 * Called when we're spawned
		 */
		protected void doSimplePointParticleSpawn() {
		}
		
		/**
		 * Called when we're destroyed
		 */
		protected void doPointParticleDeallocate() {
		}
	}

	/**
	 * CTOR
	 */
	public SimplePointParticleFeature() {
	}

	/**
	 * CTOR
	 * @param id
	 */
	public SimplePointParticleFeature(String id) {
		super(id);
	}
	
	public void load(Element xml, Loader loader) throws Exception {
		super.load(xml, loader);
		
		// Read with no default, unlike the sprite feature, and doCreate looks the name up without
		// a null check.
		colorSequence = XMLUtil.getString(xml, "colorsequence");
		spawnHandler = new ParticleSpawningResource();
		spawnHandler.load(xml, loader);
		movementHandler = new ParticleMovementResource();
		movementHandler.load(xml, loader);
	}
	
	protected void doCreate() throws Exception {
		super.doCreate();
		
		colorSequenceResource = (ColorSequenceResource) Resources.get(colorSequence);
	}
	
	/**
	 * Create particle instance
	 */
	protected ParticleInstance createParticle() {
		// Subclasses override this to supply their own instance type.
		return new SimplePointParticleInstance();
	}
}
