/*
 * Stand-in for the maker's library (not to be had), written from this project's calls:
 * graphics recorded once into a GL display list. create() touches no GL; the first render()
 * draws directly (so textures it binds get uploaded outside the list), the second records
 * the list, and later ones replay it.
 */
package com.shavenpuppy.jglib.opengl;

import com.shavenpuppy.jglib.Resource;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

public abstract class GLDisplayList extends Resource implements GLRenderable {

	public static final long serialVersionUID = 1L;

	/** Times drawn so far, up to 2 */
	private transient int drawn;

	/** The GL list, or 0 */
	private transient int list;

	public GLDisplayList() {
	}

	/**
	 * Issue the GL calls to record
	 */
	protected abstract void drawGraphics();

	public void render() {
		if (drawn == 0) {
			drawn ++;
			drawGraphics();
		} else if (drawn == 1) {
			drawn ++;
			list = GL11.glGenLists(1);
			GL11.glNewList(list, GL11.GL_COMPILE_AND_EXECUTE);
			drawGraphics();
			GL11.glEndList();
		} else {
			GL11.glCallList(list);
		}
	}

	protected void doDestroy() {
		if (list != 0 && Display.isCreated()) {
			GL11.glDeleteLists(list, 1);
		}
		list = 0;
		drawn = 0;
		super.doDestroy();
	}
}
