package xap;

/**
 * Sets up a particle as it is spawned.
 */
public interface ParticleSpawning {

	void init(Moving moving);

}
