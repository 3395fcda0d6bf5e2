package xap;

import com.shavenpuppy.jglib.vector.Vector3i;

/**
 * Something that can be positioned in 3D.
 */
public interface Positioned {

	/**
	 * Takes a caller-supplied vector to receive the position, instead of allocating one.
	 */
	Vector3i getPosition(Vector3i dest);

	Vector3i getPosition();

	void setPosition(int x, int y, int z);

}
