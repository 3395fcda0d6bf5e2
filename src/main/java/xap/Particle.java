package xap;

/**
 * A particle.
 */
public interface Particle extends Moving {
}
