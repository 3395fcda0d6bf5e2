package xap.resources;

import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.Util;
import com.shavenpuppy.jglib.util.XMLUtil;
import com.shavenpuppy.jglib.vector.Vector3i;

import org.w3c.dom.Element;

import xap.Game;
import xap.Moving;
import xap.ParticleMovement;

/**
 * ParticleMovementResource
 */
public class ParticleMovementResource extends Resource {

	public static final long serialVersionUID = 1L;

	/**
	 * Particle movement implementation
	 */
	private final class ParticleMovementInstance implements ParticleMovement {

		/**
		 * The instance is unusable until init() assigns the particle and draws its properties.
		 */
		ParticleMovementInstance() {
			super();
		}

		/**
		 * Particle being moved
		 */
		private Moving moving;

		/**
		 * Mass of the particle
		 */
		private int mass;

		/**
		 * Friction
		 */
		private int friction;

		/**
		 * Coeffecient of bounce
		 */
		private int bounce;

		/**
		 * Initialise a particle
		 * @param moving
		 */
		public void init(Moving moving) {
			this.moving = moving;
			// Mass, friction and bounce are drawn once per init from the loaded ranges.
			mass = Util.random(minMass, maxMass);
			friction = Util.random(minFriction, maxFriction);
			bounce = Util.random(minBounce, maxBounce);
		}
		
		/**
		 * Move ourselves
		 */
		public void tick() {
		    Vector3i pos = moving.getPosition();
		    Vector3i vel = moving.getVelocity();

		    // Gravity!
		    vel.setZ(vel.getZ() - (mass << Game.getOptions().getSpeedShift()));
		    
		    // Friction
		    if (friction != 0) {
				// The velocity is rescaled so its length drops by the friction amount. Example:
				// length 10, friction 2, shift 0 gives a factor of 8/10. A velocity no longer than
				// the friction amount stops.
				int len = vel.length();
				int newLen = len - (friction << Game.getOptions().getSpeedShift());
				vel.scale(newLen > 0 ? FPMath.div(newLen, len) : 0);
		    }
		    
		    // Position advances by the updated velocity, in place.
		    Vector3i.add(pos, vel, pos);
		    // On reaching or passing the ground, z velocity reverses, scaled by bounce (0.5 halves
		    // it). The resulting z position is clamped to 0 or above.
		    if (pos.getZ() <= 0) {
		    	vel.setZ(-FPMath.mul(vel.getZ(), this.bounce));
		    	pos.setZ(Math.max(0, pos.getZ() + vel.getZ()));
		    }
		}

		/**
		 * @return bounce
		 */
		public int getBounce() {
			return bounce;
		}

		/**
		 * @return friction
		 */
		public int getFriction() {
			return friction;
		}

		/**
		 * @return mass
		 */
		public int getMass() {
			return mass;
		}

		/**
		 * Set bounce
		 * @param i
		 */
		public void setBounce(int i) {
			bounce = i;
		}

		/**
		 * Set friction
		 * @param i
		 */
		public void setFriction(int i) {
			friction = i;
		}

		/**
		 * Set mass
		 * @param i
		 */
		public void setMass(int i) {
			mass = i;
		}

	}

	/**
	 * Minimum particle mass
	 */
	private int minMass;

	/**
	 * Maximum particle mass
	 */
	private int maxMass;

	/**
	 * Lower bound bounce
	 */
	private int minBounce;

	/**
	 * Upper bound bounce
	 */
	private int maxBounce;

	/**
	 * Min friction
	 */
	private int minFriction;

	/**
	 * Max friction
	 */
	private int maxFriction;

	/**
	 * Create a resource
	 */
	public ParticleMovementResource() {
	}

	/* (non-Javadoc)
	 * @see com.shavenpuppy.jglib.Resource#load(org.w3c.dom.Element, com.shavenpuppy.jglib.Resource.Loader)
	 */
	public void load(Element element, Loader loader) throws Exception {
		// All ranges are read as floats and stored in fixed point.
		minMass = FPMath.fpValue(XMLUtil.getFloat(element, "minmass"));
		maxMass = FPMath.fpValue(XMLUtil.getFloat(element, "maxmass"));
		minFriction = FPMath.fpValue(XMLUtil.getFloat(element, "minfriction"));
		maxFriction = FPMath.fpValue(XMLUtil.getFloat(element, "maxfriction"));
		minBounce = FPMath.fpValue(XMLUtil.getFloat(element, "minbounce"));
		maxBounce = FPMath.fpValue(XMLUtil.getFloat(element, "maxbounce"));
	}

	/**
	 * Create an instance which will control a particle
	 * @return ParticleMovement
	 */
	public ParticleMovement spawn() {
		// The caller must call init() before tick().
		return new ParticleMovementInstance();
	}

}
