package xap;

import com.shavenpuppy.jglib.opengl.GLRenderable;

/**
 * A level of a game.
 */
public interface Level {

	/** Begin the level */
	void begin() throws Exception;

	/** Tick the level */
	void tick();

	/** @return true when the level is over */
	boolean isFinished();

	/** @return the background to draw */
	GLRenderable getBackground();

	/** Finish the level */
	void finish();

}
