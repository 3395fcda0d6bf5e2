// Stands in for the maker's library (com.shavenpuppy.jglib); written from this project's calls only.
package com.shavenpuppy.jglib.algorithms;

/**
 * Steps pixel by pixel along an integer line, one step along the major axis each time.
 */
public class Bresenham {

	private int x, y, x1, y1, dx, dy, sx, sy, err;

	public Bresenham() {
	}

	/**
	 * Starts a new line; the current point is (x0, y0).
	 */
	public void plot(int x0, int y0, int x1, int y1) {
		this.x = x0;
		this.y = y0;
		this.x1 = x1;
		this.y1 = y1;
		dx = Math.abs(x1 - x0);
		dy = Math.abs(y1 - y0);
		sx = x1 < x0 ? -1 : 1;
		sy = y1 < y0 ? -1 : 1;
		err = (dx > dy ? dx : -dy) / 2;
	}

	/**
	 * Steps to the next point.
	 * @return false, without moving, if the current point is already the end
	 */
	public boolean next() {
		if (x == x1 && y == y1) {
			return false;
		}
		int e = err;
		if (e > -dx) {
			err -= dy;
			x += sx;
		}
		if (e < dy) {
			err += dx;
			y += sy;
		}
		return true;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
