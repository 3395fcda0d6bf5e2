package xap;

/**
 * An emitter of particles. It expires by itself once its duration has passed.
 */
public interface Emitter extends Moving {

	int getDuration();

	int getTick();

	int getDelay();

	/** @return false once the emitter has expired or been removed */
	boolean isActive();

	void setActive(boolean active);

	void remove();

	void tick();

}
