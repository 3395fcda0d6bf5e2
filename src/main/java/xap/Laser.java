package xap;

import com.shavenpuppy.jglib.vector.Vector3i;

/**
 * The player's laser.
 */
public interface Laser extends Entity {

	/** Fire the laser from source towards target */
	void fireAt(Vector3i source, Vector3i target);

	boolean isZapping();

	boolean isFading();

	boolean isPooled();

	/** Start fading the laser out */
	void fade();

	/** @return the damage this laser does */
	int getDamage();

	/** Collidable Laser */
	interface Collider extends Laser {
	}

}
