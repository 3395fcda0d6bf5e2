/*
 * Stand-in for the maker's library (not to be had), written from this project's calls:
 * a quad tree over a square area of the x/y plane. Each piece of geometry goes into the leaf
 * that holds its centre; every node keeps the bounding box of all it holds, and visible()
 * walks down the nodes whose box the frustum can see.
 */
package com.shavenpuppy.jglib.geometry.storage;

import com.shavenpuppy.jglib.geometry.storage.GeometryStorage.Geometry;
import com.shavenpuppy.jglib.opengl.GLFrustum;
import com.shavenpuppy.jglib.util.ObjectList;

import java.util.ArrayList;

import org.lwjgl.util.vector.Vector3f;

public class QuadTree implements GeometryStorage {

	/** Leaves are this many squares across */
	private static final int LEAF_SQUARES = 8;

	private final Node root;

	private static final class Node {
		final float x, y, size;
		final Node[] children;
		final ArrayList<Object> items = new ArrayList<Object>();
		float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, z0 = Float.MAX_VALUE;
		float x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE, z1 = -Float.MAX_VALUE;

		Node(float x, float y, float size, float leafSize) {
			this.x = x;
			this.y = y;
			this.size = size;
			if (size > leafSize) {
				float h = size / 2.0f;
				children = new Node[] {new Node(x, y, h, leafSize), new Node(x + h, y, h, leafSize), new Node(x, y + h, h, leafSize), new Node(x + h, y + h, h, leafSize)};
			} else {
				children = null;
			}
		}

		/** Put an item whose centre is (cx, cy) and whose vertices are coords */
		void add(Object item, float cx, float cy, ArrayList coords) {
			for (Object o : coords) {
				Vector3f v = (Vector3f) o;
				x0 = Math.min(x0, v.x); y0 = Math.min(y0, v.y); z0 = Math.min(z0, v.z);
				x1 = Math.max(x1, v.x); y1 = Math.max(y1, v.y); z1 = Math.max(z1, v.z);
			}
			if (children == null) {
				items.add(item);
			} else {
				float h = size / 2.0f;
				children[(cx < x + h ? 0 : 1) + (cy < y + h ? 0 : 2)].add(item, cx, cy, coords);
			}
		}

		void visible(GLFrustum frustum, ObjectList dest) {
			if (x0 > x1 || (frustum != null && !frustum.isBoxVisible(x0, y0, z0, x1, y1, z1))) {
				return;
			}
			if (children == null) {
				for (Object item : items) {
					dest.add(item);
				}
			} else {
				for (Node child : children) {
					child.visible(frustum, dest);
				}
			}
		}
	}

	/**
	 * @param geometry the Geometry to store
	 * @param depth (unused)
	 * @param squareSize size of one square of the area
	 * @param x, y the area's corner
	 * @param size the area's width and height
	 */
	public QuadTree(ObjectList geometry, int depth, float squareSize, float x, float y, float size) {
		root = new Node(x, y, size, squareSize * LEAF_SQUARES);
		ArrayList coords = new ArrayList();
		for (int i = 0; i < geometry.size(); i ++) {
			coords.clear();
			((Geometry) geometry.get(i)).getCoords(coords);
			float cx = 0.0f, cy = 0.0f;
			for (Object o : coords) {
				cx += ((Vector3f) o).x;
				cy += ((Vector3f) o).y;
			}
			root.add(geometry.get(i), cx / coords.size(), cy / coords.size(), coords);
		}
	}

	/**
	 * Add the stored geometry the frustum can see to dest
	 * @param depth (unused)
	 */
	public void visible(GLFrustum frustum, ObjectList dest, int depth) {
		root.visible(frustum, dest);
	}
}
