package xap.resources;

import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.Util;
import com.shavenpuppy.jglib.util.XMLUtil;
import com.shavenpuppy.jglib.vector.Vector3i;

import org.w3c.dom.Element;

import xap.BattleZone;
import xap.Game;
import xap.Gidrah;

/**
 * HV == Horizontal/Vertical movement.
 */
public class HVMovementResource extends Resource {

	public static final long serialVersionUID = 1L;

	/**
	 * Fixed-point form of 256. Wandering movement steers inward while the position is within this
	 * distance of an edge.
	 */
	private static final int MARGIN = FPMath.fpValue(256);

	/** Shortest distance, shortest direction */
	static final int MOVE_TYPE_HOMING_SHORTEST = 0;

	/** Shortest distance, random direction */
	static final int MOVE_TYPE_HOMING_RANDOM = 1;

	/** Completely random */
	static final int MOVE_TYPE_WANDERING = 2;

	/** Speed of movement */
	private int speed;

	/** Time until next change of direction or heading */
	private int duration;

	/** Movement type */
	private int type;

	/** Movement accuracy */
	private int accuracy;
	
	/** The level at which maps start using the enemy speed adjustment */
	private int moveSpeedDifficultyThreshold;

	/**
	 * An instance of HV movement
	 */
	private class HVMovementInstance implements HVMovement {

		/**
		 * @param gidrah
		 */
		HVMovementInstance(Gidrah gidrah) {
			// Shifts apply left to right: the speed is halved below the threshold level, then
			// multiplied by 2^speedShift. Example: speed 4, level under threshold, shift 1 gives
			// (4 >> 1) << 1 = 4. The value is fixed when the instance is spawned.
			adjustedSpeed = speed >> ((Game.getCurrentLevel() < moveSpeedDifficultyThreshold) ? 1 : 0) << Game.getOptions().getSpeedShift();
			this.gidrah = gidrah;
		}

		/**
		 * The Gidrah
		 */
		private Gidrah gidrah;

		/**
		 * Time till next change
		 */
		private int tick;

		/** Adjusted speed {@link xap.Options#getSpeedShift()} */
		private final int adjustedSpeed;
		
		/* (non-Javadoc)
		 * @see xap.resources.HVMovement#tick()
		 */
		public void tick() {

			Vector3i pos = gidrah.getPosition();
			Vector3i vel = gidrah.getVelocity();

			// tick starts at 0, so the first call always picks a heading.
			if (tick <= 0) {

				// Change direction or heading
				switch (type) {
				case MOVE_TYPE_HOMING_SHORTEST:
					assert false;
					break;

				case MOVE_TYPE_HOMING_RANDOM:

					// Generally head towards player, but sometimes move randomly
					// Based on accuracy (accuracy = chance of moving towards the player)
					if (Util.random(0, 100) < accuracy) {

						// Find last known player position
						Vector3i playerPos = Game.getPlayer().getLastKnownPosition();

						// Randomly select player horizontally or vertically
						if (Util.random(0, 1) == 0) {
							// On an equal coordinate the negative direction is chosen.
							if (pos.getX() < playerPos.getX()) {
								vel.set(adjustedSpeed, 0, 0);
							} else {
								vel.set(-adjustedSpeed, 0, 0);
							}

						} else {
							if (pos.getY() < playerPos.getY()) {
								vel.set(0, adjustedSpeed, 0);
							} else {
								vel.set(0, -adjustedSpeed, 0);
							}

						}

					} else {

						// Maps a random 0 or 1 to -1 or +1.
						int mul = (Util.random(0, 1) << 1) - 1;
						// Randomly select direction horizontally or vertically
						if (Util.random(0, 1) == 0) {
							// Randomly select direction
							vel.set(adjustedSpeed * mul, 0, 0);

						} else {
							// Randomly select direction
							vel.set(0, adjustedSpeed * mul, 0);

						}
					}
					break;

				case MOVE_TYPE_WANDERING:

					// Head away from edges first!
					if (pos.getX() < MARGIN) {
						vel.set(adjustedSpeed, 0, 0);

					} else if (pos.getX() > BattleZone.FPWIDTH - MARGIN) {
						vel.set(-adjustedSpeed, 0, 0);

					} else if (pos.getY() < MARGIN) {
						vel.set(0, adjustedSpeed, 0);

					} else if (pos.getY() > BattleZone.FPHEIGHT - MARGIN) {
						vel.set(0, -adjustedSpeed, 0);

					} else {

						// Mustn't be near an edge, so select a random direction
						int mul = (Util.random(0, 1) << 1) - 1;
						if (Util.random(0, 1) == 0) {
							// Randomly select direction
							vel.set(adjustedSpeed * mul, 0, 0);

						} else {
							// Randomly select direction
							vel.set(0, adjustedSpeed * mul, 0);

						}
					}
					break;

				default:
					assert false;
				}

				// And select a new duration
				tick = duration >> Game.getOptions().getSpeedShift();
			}

			// The decrement comes after the zero test, so a fresh heading lasts exactly tick
			// frames.
			tick--;

			// Move along the current velocity
			pos.translate(vel.getX(), vel.getY(), 0);
		}
	}

	/**
	 * Construct an HV movement resource
	 */
	public HVMovementResource() {
	}

	/**
	 * Constructor
	 * @param name
	 */
	public HVMovementResource(String name) {
		super(name);
	}

	/* (non-Javadoc)
	 * @see com.shavenpuppy.jglib.Resource#load(org.w3c.dom.Element, com.shavenpuppy.jglib.Resource.Loader)
	 */
	public void load(Element element, Loader loader) throws Exception {
		super.load(element, loader);

		// Speed is converted to fixed point. Duration stays a plain frame count.
		speed = FPMath.fpValue(XMLUtil.getInt(element, "hv_movement_speed"));
		duration = XMLUtil.getInt(element, "hv_movement_duration");

		String typeS = XMLUtil.getString(element, "hv_movement_type");
		if (typeS.equals("wandering")) {
			type = MOVE_TYPE_WANDERING;

		} else if (typeS.equals("homing_random")) {
			type = MOVE_TYPE_HOMING_RANDOM;
			// Accuracy is a percentage and is read only for this type. Other types keep 0.
			accuracy = XMLUtil.getInt(element, "hv_movement_accuracy");

		} else if (typeS.equals("homing_shortest")) {
			type = MOVE_TYPE_HOMING_SHORTEST;

		} else {
			throw new Exception("Unknown movement type "+typeS);
		}

		// Optional. With the default 0, speed is halved only on levels below 0.
		moveSpeedDifficultyThreshold = XMLUtil.getInt(element, "hv_movespeeddifficultythreshold", 0);
	}

	/**
	 * @param gidrah
	 * @return an HV movement
	 */
	public HVMovement spawn(Gidrah gidrah) {
		// Each gidrah gets its own instance, with its own heading timer.
		return new HVMovementInstance(gidrah);
	}

}
