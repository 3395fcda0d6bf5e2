/*
 * Sets off a nuke through a single registered feature. The static fire method creates the feature
 * on first use and then spawns an instance. Spawning shakes the screen, starts a background sound
 * and runs a strobe from the color sequence. The instance counts every entity it is tested against
 * as touching, can collide only during its first ticks, and removes itself once its tick count
 * passes duration.
 */
package xap.features.full;

import com.shavenpuppy.jglib.Resource.Loader;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.openal.ALBuffer;
import com.shavenpuppy.jglib.resources.ColorSequenceResource;
import com.shavenpuppy.jglib.util.XMLUtil;
import com.shavenpuppy.jglib.vector.Vector3i;

import org.lwjgl.util.Color;
import org.w3c.dom.Element;

import xap.Entity;
import xap.Game;
import xap.Nuke;
import xap.effects.StrobeEffect;
import xap.features.EntityFeature;

/**
 * Nuke feature
 */
public class NukeFeature extends EntityFeature {
	public static final long serialVersionUID = 1L;

	/** Self-reference */
	private static NukeFeature instance;
	
	/** A color */
	private static final Color color = new Color();
	
	/** Sound effect */
	private String soundEffect;
	
	/** Duration */
	private int duration;
	
	/** Color sequence */
	private String colorSeq;
	
	/** Shake duration */
	private int shakeDuration;
	
	/** Shake magnitude */
	private int shakeMagnitude;
	
	/*
	 * Instance stuff
	 */
	
	/** Transient: sound effect resource */
	private transient ALBuffer soundEffectResource;
	
	/** Transient: color sequence resource */
	private transient ColorSequenceResource colorSeqResource;

	/**
	 * Instance object 
	 */
	private class NukeInstance extends EntityInstance implements Nuke {

		/** Tick */
		private int tick;

		/**
		 * Constructor
		 */
		public NukeInstance() {
		}

		/* (non-Javadoc)
		 * @see xap.Entity#canCollide()
		 */
		public boolean canCollide() {
			// tick grows by ticksPerFrame, so collisions stop once ten ticks have passed; at 2
			// ticks per frame, only tick values 0, 2, 4, 6 and 8 qualify.
			return tick < 10;
		}

		/* (non-Javadoc)
		 * @see xap.features.EntityFeature.EntityInstance#doRemove()
		 */
		protected void doRemove() {
		}

		/* (non-Javadoc)
		 * @see xap.Entity#spawn()
		 */
		public void spawn() {
			Game.shake(shakeDuration, shakeMagnitude);
			// soundEffectResource is null when the game has no sound.
			Game.allocateBackgroundSound(soundEffectResource, this);
			StrobeEffect.spawn(colorSeqResource);
		}

		/* (non-Javadoc)
		 * @see xap.Entity#tick()
		 */
		protected void tick() {
			tick += Game.getOptions().getTicksPerFrame();
			if (tick > duration) {
				remove();
			}
		}
		
		/* (non-Javadoc)
		 * @see xap.Entity#inCollisionWith(xap.Entity)
		 */
		public void inCollisionWith(Entity dest) {
			dest.inCollisionWithNuke(this);
		}
		
		/* (non-Javadoc)
		 * @see xap.Entity#isTouching(xap.Entity)
		 */
		public boolean isTouching(Entity dest) {
			// No distance check: any entity a collision pass tests against the nuke counts as hit
			// and receives inCollisionWithNuke.
			return true;
		}
		
		/* (non-Javadoc)
		 * @see xap.Entity#getRadarBlip(org.lwjgl.util.Color, com.shavenpuppy.jglib.vector.Vector3i)
		 */
		public float getRadarBlip(Color color, Vector3i pos) {
			return 0.0f;
		}

	}

	/**
	 * Constructor
	 */
	public NukeFeature(String name) {
		super(name);
	}
	
	/* (non-Javadoc)
	 * @see xap.features.EntityFeature#doSpawn()
	 */
	protected EntityInstance doSpawn() {
		return new NukeInstance();
	}
	
	/* (non-Javadoc)
	 * @see xap.features.EntityFeature#doCreate()
	 */
	protected void doCreate() throws Exception {
		super.doCreate();
		
		if (Game.hasSound()) {
			soundEffectResource = (ALBuffer) Resources.get(soundEffect);
		}
		
		colorSeqResource = (ColorSequenceResource) Resources.get(colorSeq);
	}
	
	/* (non-Javadoc)
	 * @see xap.features.EntityFeature#doDestroy()
	 */
	protected void doDestroy() {
		super.doDestroy();
		
		soundEffectResource = null;
		colorSeqResource = null;
	}
	
	/* (non-Javadoc)
	 * @see com.shavenpuppy.jglib.Resource#load(org.w3c.dom.Element, com.shavenpuppy.jglib.Resource.Loader)
	 */
	public void load(Element element, Loader loader) throws Exception {
		super.load(element, loader);
		
		soundEffect = XMLUtil.getString(element, "soundeffect");
		duration = XMLUtil.getInt(element, "duration");
		colorSeq = XMLUtil.getString(element, "colorseq");
		shakeDuration = XMLUtil.getInt(element, "shakeduration");
		shakeMagnitude = XMLUtil.getInt(element, "shakemagnitude");
	}
	
	/**
	 * Register the nuke feature
	 */
	public void register() {
		super.register();
		// Only one nuke feature may be registered at a time, and fire always uses it.
		assert instance == null;
		instance = this;
	}

	/**
	 * Deregister
	 */
	public void deregister() {
		super.deregister();
		
		instance = null;
	}
	
	/**
	 * Fire da nuke!
	 */
	public static void fire() throws Exception {
		// Needs a registered feature, because instance is null otherwise. Creation is lazy, so
		// resources are resolved on the first fire.
		if (!instance.isCreated()) {
			instance.create();
		}
		instance.spawn();
	}
}
