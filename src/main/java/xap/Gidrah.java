package xap;

/**
 * An enemy.
 */
public interface Gidrah extends LivingEntity {

	/** Start beaming in a just-spawned gidrah */
	void resIn();

	/** @return the hit points this gidrah can take */
	int getHitPoints();

	/**
	 * Damage this gidrah
	 * @param points damage
	 * @param x, y where it was hit (FP)
	 */
	void damage(int points, int x, int y);

	/** Collidable Gidrah */
	interface Collider extends Gidrah {
	}

}
