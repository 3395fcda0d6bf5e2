/*
 * A sprite particle that scales and colours its sprite over its lifetime and moves it with a
 * loaded movement scheme. load reads sizes, an optional size interpolator and an optional colour
 * sequence name, and builds movement and spawning resources from the same XML element; doCreate
 * decodes the interpolator and resolves the colour sequence. Each instance picks jittered start
 * and end sizes when constructed, initialises its helpers on spawn, and each tick interpolates
 * scale by elapsed fraction, applies the sequence colour and advances movement. Subclasses extend
 * the spawn, tick and deallocate hooks.
 */
package xap.particles;

import com.shavenpuppy.jglib.Resource.Loader;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.interpolators.Interpolator;
import com.shavenpuppy.jglib.interpolators.InterpolatorBase;
import com.shavenpuppy.jglib.resources.ColorSequenceResource;
import com.shavenpuppy.jglib.sprites.Sprite;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.Util;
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
 * A simple sprite particle
 */
public class SimpleSpriteParticleFeature extends SpriteParticleFeature {
	
	public static final long serialVersionUID = 1L;

	/** Scratch values */
	protected static final Vector3i tempVector = new Vector3i();
	protected static final Color tempColor = new Color();

	// Information for colour and size
	protected String colorSequence;
	/**
	 * Sizes are FPMath fixed-point values; initialSizeRange is the full width of the random jitter
	 * applied to both ends of the size range.
	 */
	protected int initialSizeRange;
	protected int initialSize;
	protected int finalSize;
	protected String sizeInterpolator;
	
	// Movement scheme
	protected ParticleMovementResource movementFeature;
	/**
	 * Built by load; each instance calls spawn on them in its constructor, so load must come
	 * first.
	 */
	protected ParticleSpawningResource spawningFeature;

	// Runtime attributes
	protected transient ColorSequenceResource colorSequenceResource;
	/**
	 * Null when no sizeinterpolator attribute was given, which turns off scaling in
	 * doSpriteParticleTick.
	 */
	protected transient Interpolator sizeInterpolatorInstance;
	
	/**
	 * A Particle
	 */
	protected class SimpleSpriteParticleInstance extends SpriteParticleInstance {
		
		/** Helpers */
		private final ParticleMovement movement;
		private final ParticleSpawning spawning;
		/**
		 * Per-instance size endpoints, fixed at construction and kept across respawns from the
		 * pool.
		 */
		private final int startSize;
		private final int endSize;
		
		/**
		 * CTOR
		 */
		@SuppressWarnings("synthetic-access")
		protected SimpleSpriteParticleInstance() {
			this.movement = movementFeature.spawn();
			this.spawning = spawningFeature.spawn();
			// Unary minus binds before the shift, so a range of 8 gives bounds -4 and 4, and an
			// odd range of 7 gives -4 and 3; start and end draw their offsets independently.
			this.startSize = initialSize + Util.random(-initialSizeRange >> 1, initialSizeRange >> 1);
			this.endSize = finalSize + Util.random(-initialSizeRange >> 1, initialSizeRange >> 1);
		}

		/**
		 * Called when we're spawned
		 */
		protected final void doSpriteParticleSpawn() {
			
			// Movement is initialised before spawning here, the opposite order to
			// SimplePointParticleFeature.
			movement.init(this);
			spawning.init(this);
			
			doSimpleSpriteParticleSpawn();
		}
		
		/**
		 * Spawn a regular particle: override if necessary
		 */
		protected void doSimpleSpriteParticleSpawn() {
		}
		
		/**
		 * Called every tick
		 */
		protected void doSpriteParticleTick() {

			int tick = getTick();
			// Fixed-point fraction of the lifetime: tick 10 of a 40-tick duration gives 0.25, a
			// quarter of the way from startSize to endSize.
			int ratio = FPMath.div(FPMath.fpValue(tick), FPMath.fpValue(getDuration()));
			Sprite sprite = getSprite();

			if (sizeInterpolatorInstance != null) {
				sprite.setScale(
					sizeInterpolatorInstance.interpolate(
						startSize, endSize, ratio
					)
				);
			}

			if (colorSequenceResource != null) {
				colorSequenceResource.getColor(tick, tempColor);
				// The whole RGBA colour for this tick is applied to the sprite.
				sprite.setColors(tempColor.getRed(), tempColor.getGreen(), tempColor.getBlue(), tempColor.getAlpha());
			}
			
			// Movement advances after scale and colour are set for this tick.
			movement.tick();
		}
		
		/**
		 * Called when we're destroyed
		 */
		protected void doSpriteParticleDeallocate() {
			// Do nothing, override if necessary
		}
	}

	/**
	 * CTOR
	 */
	public SimpleSpriteParticleFeature() {
	}

	/**
	 * CTOR
	 * @param id
	 */
	public SimpleSpriteParticleFeature(String id) {
		super(id);
	}
	
	/**
	 * Create particle instance
	 */
	protected ParticleInstance createParticle() {
		// Subclasses override this to supply their own instance type.
		return new SimpleSpriteParticleInstance();
	}
	
	public void load(Element xml, Loader loader) throws Exception {
		super.load(xml, loader);
		
		sizeInterpolator = XMLUtil.getString(xml, "sizeinterpolator", null);
		if (sizeInterpolator != null) {
			// Sizes are read only when an interpolator is named, otherwise all stay 0; the range
			// defaults to 0, which means no jitter, and each value is converted to fixed point.
			initialSizeRange = FPMath.fpValue(XMLUtil.getFloat(xml, "initialsizerange", 0));
			initialSize = FPMath.fpValue(XMLUtil.getFloat(xml, "initialsize"));
			finalSize = FPMath.fpValue(XMLUtil.getFloat(xml, "finalsize"));
		}
		
		// Optional here; when absent, doCreate leaves colorSequenceResource null and colouring is
		// skipped each tick.
		colorSequence = XMLUtil.getString(xml, "colorsequence", null);
		movementFeature = new ParticleMovementResource();
		movementFeature.load(xml, loader);
		spawningFeature = new ParticleSpawningResource();
		spawningFeature.load(xml, loader);
	}

	protected void doCreate() throws Exception {
		super.doCreate();

		if (sizeInterpolator != null) {
			// The interpolator is decoded from the attribute text once per feature and shared by
			// all its particles.
			sizeInterpolatorInstance = InterpolatorBase.decode(sizeInterpolator);
		}

		if (colorSequence != null) {
			// Only looked up when a name was given.
			colorSequenceResource = (ColorSequenceResource) Resources.get(colorSequence);
		}
	}
}
