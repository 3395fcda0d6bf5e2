package xap.modes.standard;

import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.opengl.GLRenderable;

import xap.Level;

/**
 * A Level with no behaviour. It never reports finished, returns a null background, and begin, tick
 * and finish do nothing.
 */
public class BonusLevelResource extends Resource implements Level {
	
	/**
	 * @param name
	 */
	public BonusLevelResource(String name) {
		super(name);
	}

	/* (non-Javadoc)
	 * @see xap.Level#begin()
	 */
	public void begin() throws Exception {
	}

	/* (non-Javadoc)
	 * @see xap.Level#tick()
	 */
	public void tick() {
	}

	/* (non-Javadoc)
	 * @see xap.Level#isFinished()
	 */
	public boolean isFinished() {
		return false;
	}

	/* (non-Javadoc)
	 * @see xap.Level#getBackground()
	 */
	public GLRenderable getBackground() {
		return null;
	}

	/* (non-Javadoc)
	 * @see xap.Level#finish()
	 */
	public void finish() {
	}

}
