/*
 * Declares an entity that can be fired at a given Blob.
 */
package xap;

public interface Rocket extends Entity {


	public void fireAt(Blob enemy);

}
