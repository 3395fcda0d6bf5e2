/*
 * Defines a powerup that gives the collecting player homing rockets. load reads a count attribute
 * after the shared powerup attributes, and every instance spawned passes that stored count to
 * addHomingRockets.
 */
package xap.powerups;

import com.shavenpuppy.jglib.Resource.Loader;
import com.shavenpuppy.jglib.util.XMLUtil;

import org.w3c.dom.Element;

import xap.Player;
import xap.features.PowerupFeature;

/**
 * Gives homing rockets.
 */
public class RocketsPowerupFeature extends PowerupFeature {

	public static final long serialVersionUID = 1L;

	/** Number of rockets */
	private int count;

	public RocketsPowerupFeature(String name) {
		super(name);
	}

	/**
	 * Reads count besides the powerup attributes
	 */
	public void load(Element element, Loader loader) throws Exception {
		super.load(element, loader);
		// The count is stored once per feature and shared by all its instances; until load runs it
		// is 0.
		count = XMLUtil.getInt(element, "count");
	}

	protected EntityInstance doSpawn() {
		return new PowerupInstance() {
			protected void doCollect(Player player) {
				player.addHomingRockets(count);
			}
		};
	}
}
