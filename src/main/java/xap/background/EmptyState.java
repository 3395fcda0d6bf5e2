/*
 * A shared State that does nothing, with sort order 0; the shaders put it in their four-slot state
 * arrays where a slot needs no GL changes.
 */
package xap.background;

import com.shavenpuppy.jglib.renderer.State;

/**
 * A null sort state
 * 
 */
public final class EmptyState implements State {

	public static final EmptyState instance = new EmptyState();

	private EmptyState() {
		super();
	}

	/**
	 * @see com.shavenpuppy.jglib.renderer.State#preRender()
	 */
	public void preRender() {
	}

	/**
	 * @see com.shavenpuppy.jglib.renderer.State#postRender()
	 */
	public void postRender() {
	}

	/**
	 * @see com.shavenpuppy.jglib.renderer.State#sortOrder()
	 */
	public int sortOrder() {
		return 0;
	}

}
