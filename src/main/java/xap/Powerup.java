/*
 * Declares an entity with a name-display action and a collected flag.
 */
package xap;

public interface Powerup extends Entity {

	void displayName();

	boolean isCollected();

}
