/*
 * Stand-in for the maker's library (not to be had), written from this project's calls:
 * an NV fence. Where GL_NV_fence is missing it does nothing.
 */
package com.shavenpuppy.jglib.opengl.nvidia;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GLContext;
import org.lwjgl.opengl.NVFence;

public class GLFence {

	/** The GL fence name, or 0 */
	private int fence;

	public GLFence() {
	}

	public void create() {
		if (fence == 0 && GLContext.getCapabilities().GL_NV_fence) {
			fence = NVFence.glGenFencesNV();
		}
	}

	/**
	 * Set the fence in the GL command stream
	 */
	public void set(int condition) {
		if (fence != 0) {
			NVFence.glSetFenceNV(fence, condition);
		}
	}

	/**
	 * Wait until the GL has passed the fence
	 */
	public void finish() {
		if (fence != 0) {
			NVFence.glFinishFenceNV(fence);
		}
	}

	public void destroy() {
		if (fence != 0 && Display.isCreated()) {
			NVFence.glDeleteFencesNV(fence);
		}
		fence = 0;
	}
}
