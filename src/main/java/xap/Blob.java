package xap;

/**
 * Collider adds no methods. It only tags a blob as taking part in collisions.
 */
public interface Blob extends Entity {

  /** Attempts to capture */
  public boolean capture();

  /** Kills this blob */
  public void kill();

  /** Mutates this blob */
  public void mutate();

  /** Releases a blob back into space */
  public void release();

  /** Rescue a blob */
  public void rescue();

  /** Jellifies a blob */
  public void jellify();

  /** @return Whether this blob is alive or not */
  public boolean isAlive();

  /** @return Whether this blob is captured or not */
  public boolean isCaptured();

  /** @return This item's cute name */
  public String getCuteName();

  /** Display name event */
  public void displayName();

  /** Collidable Blob */
  interface Collider extends Blob {
  }

  /** @return whether our dude is golden */
  public boolean isGolden();

}
