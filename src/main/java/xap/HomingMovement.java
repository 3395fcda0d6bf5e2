package xap;

/**
 * Moves a Moving thing towards a destination.
 */
public interface HomingMovement {

	void setScale(float scale);

	/** Set the destination (FP world coordinates) */
	void setDestination(int x, int y);

	void tick();

}
