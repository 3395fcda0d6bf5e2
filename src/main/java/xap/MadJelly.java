package xap;

/**
 * A mad jelly: what a captured blob mutates into.
 */
public interface MadJelly extends Gidrah {
}
