/*
 * Loads eight fixed-point tuning values from XML and hands out controllers that steer a Moving
 * object toward a destination. Each controller draws its speed and acceleration once when it is
 * built, from the loaded ranges plus a bonus per level, and then caps them. Callers set a
 * destination and then call tick each step. On each tick the velocity is nudged toward the target
 * on each axis separately, and then the position moves. setScale can later rescale speed and
 * acceleration from the drawn values.
 */
package xap.resources;

import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.Util;
import com.shavenpuppy.jglib.util.XMLUtil;
import com.shavenpuppy.jglib.vector.Vector3i;

import org.w3c.dom.Element;

import xap.Game;
import xap.HomingMovement;
import xap.Moving;

/**
 * Loads speed and acceleration ranges and spawns per-object homing controllers that scale with the
 * level.
 */
public class HomingMovementResource extends Resource {

	/** The version ID for serialisation */
	public static final long serialVersionUID = 1L;

	/** A homing movement implementation */
	private class HomingMovementInstance implements HomingMovement {
	
		/**
		 * The object whose position and velocity vectors tick reads and changes in place.
		 */
		private Moving moving;
		/**
		 * Target coordinates; both stay 0 until setDestination is called.
		 */
		private int x;
		private int y;
		
		/**
		 * The initial fields keep the uncapped draw, and setScale multiplies these rather than the
		 * capped working values.
		 */
		private int initialAcceleration;
		private int acceleration;
		private int initialSpeed;
		private int speed;
		
		HomingMovementInstance(Moving moving) {
			this.moving = moving;

			// Example: a draw of 3 at level 5 with accelerationLevel 1 gives 8 before the cap
			// below.
			initialAcceleration = acceleration = Util.random(minAcceleration, maxAcceleration)+Game.getCurrentLevel()*accelerationLevel;
			initialSpeed = speed = Util.random(minSpeed, maxSpeed)+Game.getCurrentLevel()*speedLevel;
			
			if (acceleration > absMaxAcceleration)
				acceleration = absMaxAcceleration;
			if (speed > absMaxSpeed)
				speed = absMaxSpeed;
		}
		
		/**
		 * Example: scale 0.5 on an initialSpeed of 20 gives a speed of 10; the int cast truncates
		 * toward zero.
		 */
		public void setScale(float scale) {
			acceleration = (int)(scale*initialAcceleration);
			speed = (int)(scale*initialSpeed);
		}
		
		public void setDestination(int x, int y) {
			this.x = x;
			this.y = y;
		}
		
		public void tick() {
			Vector3i position = moving.getPosition();
			Vector3i velocity = moving.getVelocity();
			// On a tie the else branch runs, so an object already level with its target still
			// accelerates in the positive direction.
			if (x < position.getX()) {
				// The limit is checked before the step is added, so one step can overshoot it:
				// with speed 10, a step of 3 and velocity 9, the velocity becomes 12.
				if (velocity.getX() > -speed) {
					velocity.setX(velocity.getX() - (acceleration << Game.getOptions().getSpeedShift()));
				}
			} else {
				if (velocity.getX() < speed) {
					velocity.setX(velocity.getX() + (acceleration << Game.getOptions().getSpeedShift()));
				}
			}
	
			if (y < position.getY()) {
				if (velocity.getY() > -speed) {
					velocity.setY(velocity.getY() - (acceleration << Game.getOptions().getSpeedShift()));
				}
			} else {
				if (velocity.getY() < speed) {
					velocity.setY(velocity.getY() + (acceleration << Game.getOptions().getSpeedShift()));
				}
			}
			// Velocity is applied with the speed shift, as the acceleration is.
			position.translate(velocity.getX() << Game.getOptions().getSpeedShift(), velocity.getY() << Game.getOptions().getSpeedShift(), 0);
		}
	};
	
	/** Minimum acceleration */
	private int minAcceleration;
	
	/** Maximum acceleration */
	private int maxAcceleration;
	
	/** Minimum speed */
	private int minSpeed;
	
	/** Maximum speed */
	private int maxSpeed;
	
	/** Acceleration increase per level */
	private int accelerationLevel;
	
	/** Speed increase per level */
	private int speedLevel;
	
	/** The absolute max acceleration */
	private int absMaxAcceleration;
	
	/** The absolute max speed */
	private int absMaxSpeed;

	/**
	 * @see com.shavenpuppy.jglib.Resource#load(Element, com.shavenpuppy.jglib.Resource.Loader)
	 */
	public void load(Element element, Loader loader) throws Exception {
		// Each value is read as a float and converted to fixed point with fpValue.
		super.load(element, loader);
		minAcceleration = FPMath.fpValue(XMLUtil.getFloat(element, "minacceleration"));
		maxAcceleration = FPMath.fpValue(XMLUtil.getFloat(element, "maxacceleration"));
		minSpeed = FPMath.fpValue(XMLUtil.getFloat(element, "minspeed"));
		maxSpeed = FPMath.fpValue(XMLUtil.getFloat(element, "maxspeed"));
		accelerationLevel = FPMath.fpValue(XMLUtil.getFloat(element, "accelerationlevel"));
		speedLevel = FPMath.fpValue(XMLUtil.getFloat(element, "speedlevel"));
		absMaxAcceleration = FPMath.fpValue(XMLUtil.getFloat(element, "absmaxacceleration"));
		absMaxSpeed = FPMath.fpValue(XMLUtil.getFloat(element, "absmaxspeed"));
	}


	/**
	 * @param moving
	 * @return a HomingMovement moving the given object
	 */
	public HomingMovement spawn(Moving moving) {
		// Each call builds a new controller with its own random draw, so objects spawned at the
		// same level can move differently.
		return new HomingMovementInstance(moving);
	}

}
