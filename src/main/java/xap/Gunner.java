package xap;

/**
 * The gunner, which arrives from time to time near the player.
 */
public interface Gunner extends Gidrah {
}
