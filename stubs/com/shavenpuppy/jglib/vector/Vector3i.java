// Stands in for the maker's library (com.shavenpuppy.jglib); written from this project's calls only.
package com.shavenpuppy.jglib.vector;

import java.io.Serializable;

import com.shavenpuppy.jglib.util.FPMath;

/**
 * A mutable vector of three 16.16 fixed point ints.
 */
public class Vector3i implements ReadableVector3i, Serializable {

	public static final long serialVersionUID = 1L;

	private int x, y, z;

	public Vector3i() {
	}

	public Vector3i(int x, int y, int z) {
		set(x, y, z);
	}

	public Vector3i(ReadableVector3i src) {
		set(src);
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZ() {
		return z;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	public void setZ(int z) {
		this.z = z;
	}

	public void set(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void set(ReadableVector3i src) {
		set(src.getX(), src.getY(), src.getZ());
	}

	public void translate(int dx, int dy, int dz) {
		set(x + dx, y + dy, z + dz);
	}

	public static Vector3i add(ReadableVector3i left, ReadableVector3i right, Vector3i dest) {
		if (dest == null) {
			dest = new Vector3i();
		}
		dest.set(left.getX() + right.getX(), left.getY() + right.getY(), left.getZ() + right.getZ());
		return dest;
	}

	public static Vector3i sub(ReadableVector3i left, ReadableVector3i right, Vector3i dest) {
		if (dest == null) {
			dest = new Vector3i();
		}
		dest.set(left.getX() - right.getX(), left.getY() - right.getY(), left.getZ() - right.getZ());
		return dest;
	}

	/**
	 * @return the fixed point square of the length
	 */
	public long lengthSquared() {
		return FPMath.lmul(x, x) + FPMath.lmul(y, y) + FPMath.lmul(z, z);
	}

	/**
	 * @return the fixed point length
	 */
	public int length() {
		return FPMath.sqrt(lengthSquared());
	}

	/**
	 * Scales to length ONE; a zero vector is left alone.
	 */
	public void normalize() {
		int len = length();
		if (len != 0) {
			set(FPMath.div(x, len), FPMath.div(y, len), FPMath.div(z, len));
		}
	}

	public void scale(int factor) {
		set(FPMath.mul(x, factor), FPMath.mul(y, factor), FPMath.mul(z, factor));
	}

	public String toString() {
		return "[" + x + "," + y + "," + z + "]";
	}
}
