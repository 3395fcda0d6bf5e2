package xap;

/**
 * An object that's ticked once per update.
 */
public interface Ticked {

	/**
	 * Tick the object once per update
	 */
	boolean tick();

}
