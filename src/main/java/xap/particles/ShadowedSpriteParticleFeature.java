/*
 * A sprite particle that draws a second, shadow sprite beside each particle. load requires exactly
 * one of a shadow animation or a shadow image name, doCreate then resolves that name to a
 * resource, and each particle instance uses it. Each instance allocates its shadow on spawn,
 * copies size and alpha onto it every tick and releases it on deallocation. load must run before
 * doCreate, and doCreate before any particle spawns, or the shadow has no source.
 */
package xap.particles;

import com.shavenpuppy.jglib.Resource.Loader;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.sprites.Animation;
import com.shavenpuppy.jglib.sprites.Sprite;
import com.shavenpuppy.jglib.sprites.SpriteImage;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.XMLUtil;

import org.w3c.dom.Element;

import xap.Game;
import xap.features.ParticleFeature;

/**
 * Sprite particle with a shadow
 */
public class ShadowedSpriteParticleFeature extends SimpleSpriteParticleFeature {
	
	public static final long serialVersionUID = 1L;

	// Shadow sprite
	private String shadowAnimation;
	private String shadowImage;
	
	// Runtime attributes
	private transient Animation shadowAnimationResource;
	/**
	 * After doCreate only the resource matching the accepted name is non-null; being transient,
	 * these are not serialized and are set again by doCreate.
	 */
	private transient SpriteImage shadowImageResource;
	
	/**
	 * A Particle
	 */
	protected class ShadowedSpriteParticleInstance extends SimpleSpriteParticleInstance {
		
		/**
		 * The shadow sprite
		 */
		protected Sprite shadowSprite;
		
		/**
		 * CTOR
		 */
		protected ShadowedSpriteParticleInstance() {
		}


		/**
		 * Called when we're destroyed: releases the shadow sprite
		 */
		protected void doSpriteParticleDeallocate() {
			// The null check and the reset let a repeated deallocation, or one with no shadow
			// allocated, do nothing.
			if (shadowSprite != null) {
				shadowSprite.deallocate();
				shadowSprite = null;
			}
		}
		
		/**
		 * Called when we're spawned: allocates the shadow sprite
		 */
		protected void doSimpleSpriteParticleSpawn() {
			// The shadow is a separate sprite from the particle's own, held by this instance until
			// doSpriteParticleDeallocate releases it.
			shadowSprite = Game.allocateSprite(this);
			// load guarantees exactly one source, so when there is no animation the image resolved
			// in doCreate is used.
			if (shadowAnimationResource != null) {
				shadowSprite.setAnimation(shadowAnimationResource);
			} else {
				shadowSprite.setImage(shadowImageResource);
			}
			shadowSprite.setActive(true);
			shadowSprite.setLayer(1);
			// This starting scale is kept only when no size interpolator is configured; otherwise
			// each tick overwrites it.
			shadowSprite.setScale(FPMath.TWO);
		}
		
		/**
		 * Called every tick
		 */
		protected void doSpriteParticleTick() {
			// The parent updates the particle's own sprite first; the shadow then takes scale and
			// alpha from the same tick and sits at the particle's integer position moved by +8 in
			// x and -8 in y, e.g. (100, 50) becomes (108, 42).
			super.doSpriteParticleTick();

			int tick = getTick();
			// Fixed-point fraction of the lifetime used so far: tick 15 of a 30-tick duration
			// gives the FPMath value of 0.5.
			int ratio = FPMath.div(FPMath.fpValue(tick), FPMath.fpValue(getDuration()));

			if (sizeInterpolatorInstance != null) {
				// Uses the feature's initialSize and finalSize, not the per-particle randomised
				// sizes of the main sprite, so the two differ whenever initialsizerange is
				// non-zero.
				shadowSprite.setScale(
					sizeInterpolatorInstance.interpolate(
						initialSize, finalSize, ratio
					)
				);
			}

			if (colorSequenceResource != null) {
				colorSequenceResource.getColor(tick, tempColor);
				// Only the alpha is copied, so the shadow fades with the particle while keeping
				// its own colours.
				shadowSprite.setAlpha(tempColor.getAlpha());
			}
			
			// Move shadow
			shadowSprite.setLocation(
				FPMath.intValue(position.getX()) + 8, 
				FPMath.intValue(position.getY()) - 8, 
				FPMath.intValue(position.getZ())
			);
		}
	}

	/**
	 * CTOR
	 */
	public ShadowedSpriteParticleFeature() {
	}

	/**
	 * CTOR
	 * @param id
	 */
	public ShadowedSpriteParticleFeature(String id) {
		super(id);
	}
	
	public void load(Element xml, Loader loader) throws Exception {
		super.load(xml, loader);
		
		shadowAnimation = XMLUtil.getString(xml, "shadowanimation", null);
		shadowImage = XMLUtil.getString(xml, "shadowimage", null);
		
		// Neither name given is rejected here, and both given is rejected next, so exactly one
		// survives.
		if (shadowAnimation == null && shadowImage == null) {
			throw new Exception("Particle feature "+this+" has no shadow animation or shadow image.");
		}
		
		if (shadowAnimation != null && shadowImage != null) {
			throw new Exception("Particle feature "+this+" must have either a shadow animation or shadow image but not both.");
		}
	}
	
	protected void doCreate() throws Exception {
		super.doCreate();
		
		// Relies on load's check: if there is no animation name, the image name is known to be
		// set.
		if (shadowAnimation != null) {
			shadowAnimationResource = (Animation) Resources.get(shadowAnimation);
		} else {
			shadowImageResource = (SpriteImage) Resources.get(shadowImage);
		}
	}
	
	/**
	 * Create particle instance
	 */
	protected ParticleInstance createParticle() {
		return new ShadowedSpriteParticleInstance();
	}
}
