/*
 * Index i gives the step (dx[i], dy[i]); the eight entries circle around from (0, 1).
 */
package xap;

public abstract class Compass {

  public static final int[] dx = new int[] { 0, 1, 1, 1, 0, -1, -1, -1  };
  public static final int[] dy = new int[] { 1, 1, 0, -1, -1, -1, 0, 1 };

  // no instances
  private Compass() {
  }

}
