package xap;

/**
 * Something moving that can be alive or not.
 */
public interface Living extends Moving {

	/** @return whether it is alive */
	boolean isAlive();

}
