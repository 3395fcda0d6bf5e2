package xap;

/**
 * A spinning orb that guards the player.
 */
public interface Orb extends Entity {
}
