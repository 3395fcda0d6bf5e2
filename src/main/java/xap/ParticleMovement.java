/*
 * Declares particle movement: init with a Moving, tick, and settable bounce, friction and mass.
 */
package xap;

/**
 * Moves a particle.
 */
public interface ParticleMovement {

	void init(Moving moving);

	void tick();

	int getBounce();

	int getFriction();

	int getMass();

	void setBounce(int bounce);

	void setFriction(int friction);

	void setMass(int mass);

}
