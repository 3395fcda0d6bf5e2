package xap.powerups;

import com.shavenpuppy.jglib.Resource.Loader;
import com.shavenpuppy.jglib.util.XMLUtil;

import org.w3c.dom.Element;

import xap.Player;
import xap.features.PowerupFeature;

/**
 * Makes the player invisible for a while.
 */
public class InvisibilityPowerupFeature extends PowerupFeature {

	public static final long serialVersionUID = 1L;

	/** Ticks it lasts */
	private int duration;

	public InvisibilityPowerupFeature(String name) {
		super(name);
	}

	/**
	 * Reads duration besides the powerup attributes
	 */
	public void load(Element element, Loader loader) throws Exception {
		super.load(element, loader);
		duration = XMLUtil.getInt(element, "duration");
	}

	protected EntityInstance doSpawn() {
		return new PowerupInstance() {
			protected void doCollect(Player player) {
				player.invisible(duration);
			}
		};
	}
}
