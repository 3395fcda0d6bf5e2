package xap;

import com.shavenpuppy.jglib.vector.Vector3i;

/**
 * Something positioned that also moves. getVelocity() returns the live vector; getVelocity(dest)
 * copies it into dest (or a new vector when dest is null).
 */
public interface Moving extends Positioned {

	Vector3i getVelocity();

	Vector3i getVelocity(Vector3i dest);

	void setVelocity(int x, int y, int z);

}
