package xap;

import com.shavenpuppy.jglib.Resource;

/**
 * The base of every feature: a resource that hears game events. The hooks do nothing
 * unless a subclass overrides them.
 */
public class Feature extends Resource implements GameEventListener {
	public static final long serialVersionUID = 1L;

	/**
	 * C'tor
	 */
	public Feature() {
	}

	/**
	 * C'tor
	 * @param name
	 */
	public Feature(String name) {
		super(name);
	}

	public void onNewGame() throws Exception {
	}

	public void onNewLevel() throws Exception {
	}

	public void onEndLevel() throws Exception {
	}

	public void onIntermission() throws Exception {
	}

	public void onEndGame() throws Exception {
	}

	public void onPlayerSpawn() throws Exception {
	}

	public void onPlayerDeath() throws Exception {
	}

	public void onGameOver() throws Exception {
	}

	public void onLastBlobDeath() throws Exception {
	}
}
