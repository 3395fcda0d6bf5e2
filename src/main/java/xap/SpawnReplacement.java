/*
 * Declares a spawn step returning an entity, plus a replacement accessor.
 */
package xap;

public interface SpawnReplacement {

	Entity spawn();

	Entity getReplacement();

}
