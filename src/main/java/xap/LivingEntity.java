package xap;

/**
 * An entity that is born, lives and dies: spawning, then alive (hatch), then dying (kill) or
 * rezzing out (resOut).
 */
public interface LivingEntity extends Entity, Living {

	void hatch();

	void kill();

	void resOut();

	boolean isSpawning();

	boolean isDying();

	boolean isRezzingOut();

}
