package xap;

import com.shavenpuppy.jglib.vector.Vector3i;

/**
 * Only the Collider subtype offers remove().
 */
public interface Bullet extends Entity {

  /** Fires a bullet */
  public void fireAt( Living target, Vector3i origin, int speed );

  /** Collidable Bullet */
  interface Collider extends Bullet {

    /** Removes a bullet */
    public void remove();

  }
}
