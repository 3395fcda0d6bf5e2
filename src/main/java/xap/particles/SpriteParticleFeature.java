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
 * A Particle Feature that uses a sprite to describe itself
 */
public abstract class SpriteParticleFeature extends ParticleFeature {

	public static final long serialVersionUID = 1L;

	// The sprite: an animation or an image
	private String animation;
	private String image;

	// Runtime attributes
	private transient Animation animationResource;
	private transient SpriteImage imageResource;

	/** An instance of a sprite particle */
	protected abstract class SpriteParticleInstance extends ParticleFeature.ParticleInstance {

		/** The sprite, allocated while the particle lives */
		private Sprite sprite;

		/**
		 * CTOR
		 */
		protected SpriteParticleInstance() {
		}

		/**
		 * @return the sprite
		 */
		protected final Sprite getSprite() {
			return sprite;
		}

		/**
		 * Called when we're spawned: allocates the sprite at the particle's position
		 */
		protected final void doSpawn() {
			sprite = Game.allocateSprite(this);
			if (animationResource != null) {
				sprite.setAnimation(animationResource);
			} else {
				sprite.setImage(imageResource);
			}
			sprite.setActive(true);
			// Above the shadows of shadowed particles (layer 1)
			sprite.setLayer(2);
			sprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), FPMath.intValue(position.getZ()));
			doSpriteParticleSpawn();
		}

		/**
		 * Called every tick: the subclass moves the particle, then the sprite follows it
		 */
		protected final void doTick() {
			doSpriteParticleTick();
			sprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), FPMath.intValue(position.getZ()));
		}

		/**
		 * Called when we're destroyed: releases the sprite
		 */
		protected final void doDeallocate() {
			doSpriteParticleDeallocate();
			if (sprite != null) {
				sprite.deallocate();
				sprite = null;
			}
		}

		/**
		 * @return true: sprite particles last their duration
		 */
		protected boolean isActive() {
			return true;
		}

		/**
		 * Called when we're spawned
		 */
		protected abstract void doSpriteParticleSpawn();

		/**
		 * Called every tick
		 */
		protected abstract void doSpriteParticleTick();

		/**
		 * Called when we're destroyed
		 */
		protected abstract void doSpriteParticleDeallocate();
	}

	/**
	 * CTOR
	 */
	public SpriteParticleFeature() {
	}

	/**
	 * CTOR
	 * @param id
	 */
	public SpriteParticleFeature(String id) {
		super(id);
	}

	/**
	 * XML: exactly one of animation="Animation name" or image="SpriteImage name".
	 */
	public void load(Element xml, Loader loader) throws Exception {
		super.load(xml, loader);

		animation = XMLUtil.getString(xml, "animation", null);
		image = XMLUtil.getString(xml, "image", null);

		if ((animation == null) == (image == null)) {
			throw new Exception("Particle feature "+this+" must have either an animation or an image but not both.");
		}
	}

	protected void doCreate() throws Exception {
		super.doCreate();

		if (animation != null) {
			animationResource = (Animation) Resources.get(animation);
		} else {
			imageResource = (SpriteImage) Resources.get(image);
		}
	}

	protected void doDestroy() {
		super.doDestroy();
		animationResource = null;
		imageResource = null;
	}
}
