package xap.resources;

import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.Util;
import com.shavenpuppy.jglib.util.XMLUtil;

import org.w3c.dom.Element;

import xap.Game;
import xap.Moving;
import xap.ParticleSpawning;

/**
 * ParticleSpawningResource
 */
public class ParticleSpawningResource extends Resource {

	public static final long serialVersionUID = 1L;

	/**
	 * Instance of a spawning particle
	 */
	private final class ParticleSpawningInstance implements ParticleSpawning {
		/**
		 * initialise the Particle
		 * @param moving
		 */
		public void init(Moving moving) {
			// Distance and speed are drawn per particle. Only the speed gets the speed shift.
			int distance = Util.random(minDistance, maxDistance);
			int velocity = Util.random(minVelocity, maxVelocity) << Game.getOptions().getSpeedShift();

		    // At a random angle...
		    int angle = Util.random(0, 65535);
		    int dx = FPMath.mul(FPMath.sin(angle), distance); 
		    int dy = FPMath.mul(FPMath.cos(angle), distance);
		    // abs keeps the z offset non-negative, so particles start at or above the origin
		    // height.
		    int dz = Math.abs(FPMath.mul(FPMath.sin(FPMath.fpValue(Math.random()*Math.PI*2.0)), distance));

		    // Offsets are added to the existing position, not assigned.
		    moving.getPosition().translate(dx, dy, dz);
		    
		    // Confetti, with a random velocity!
		    angle = Util.random(0, 65535);
		    dx = FPMath.mul(FPMath.sin(angle), velocity); 
		    dy = FPMath.mul(FPMath.cos(angle), velocity);
		    // abs again, so the initial z velocity is never downward.
		    dz = Math.abs(FPMath.mul(FPMath.sin(FPMath.fpValue(Math.random()*Math.PI*2.0)), velocity));
		    
		    // Added to whatever velocity the particle already has.
		    moving.getVelocity().translate(dx, dy, dz);
		}
	}

	/** The minimum initial distance from the origin */
	private int minDistance;

	/** The maximum initial distance from the origin */
	private int maxDistance;
	
	/** The minimum velocity */
	private int minVelocity;
	
	/** The maximum velocity */
	private int maxVelocity;

	/* (non-Javadoc)
	 * @see com.shavenpuppy.jglib.Resource#load(org.w3c.dom.Element, com.shavenpuppy.jglib.Resource.Loader)
	 */
	public void load(Element element, Loader loader) throws Exception {
		
		minDistance = FPMath.fpValue(XMLUtil.getFloat(element, "mindistance"));
		maxDistance = FPMath.fpValue(XMLUtil.getFloat(element, "maxdistance"));
		minVelocity = FPMath.fpValue(XMLUtil.getFloat(element, "minvelocity"));
		maxVelocity = FPMath.fpValue(XMLUtil.getFloat(element, "maxvelocity"));
	}

	/**
	 * @return a ParticleSpawning
	 */
	public ParticleSpawning spawn() {
		return new ParticleSpawningInstance();
	}

}
