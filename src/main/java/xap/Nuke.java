package xap;

/**
 * A nuke blast.
 */
public interface Nuke extends Entity {
}
