/*
 * Stand-in for the maker's library (not to be had), written from this project's calls:
 * a resource that owns a GL texture object. Nothing touches GL until the first render(), which
 * makes the texture name and uploads the texels; later calls just bind it.
 */
package com.shavenpuppy.jglib.opengl;

import com.shavenpuppy.jglib.Resource;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

public abstract class GLRenderableObject extends Resource implements GLRenderable {

	public static final long serialVersionUID = 1L;

	/** GL texture target, e.g. GL_TEXTURE_2D */
	protected int target = GL11.GL_TEXTURE_2D;

	/** GL texture name; 0 until the first render() */
	private transient int id;

	public GLRenderableObject() {
	}

	public GLRenderableObject(String name) {
		super(name);
	}

	/**
	 * @return the GL texture name (0 until first drawn)
	 */
	public int getID() {
		return id;
	}

	/**
	 * Bind, making and uploading the texture on the first call
	 */
	public void render() {
		if (id == 0) {
			id = GL11.glGenTextures();
			GL11.glBindTexture(target, id);
			upload();
		} else {
			GL11.glBindTexture(target, id);
		}
	}

	/**
	 * Upload the texels into the bound texture
	 */
	protected abstract void upload();

	protected void doDestroy() {
		if (id != 0 && Display.isCreated()) {
			GL11.glDeleteTextures(id);
		}
		id = 0;
		super.doDestroy();
	}
}
