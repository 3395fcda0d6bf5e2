package xap.background;

import com.shavenpuppy.jglib.renderer.State;

/**
 * Base class for the background rendering pass states.
 * 
 */
abstract class BasePassState implements State {

	/**
	 * Adds nothing to State. It only groups the background pass states.
	 */
	public BasePassState() {
		super();
	}

}
