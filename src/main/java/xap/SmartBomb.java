/*
 * Declares an entity that reports an integer damage value.
 */
package xap;

public interface SmartBomb extends Entity {

	public int getDamage();

}
