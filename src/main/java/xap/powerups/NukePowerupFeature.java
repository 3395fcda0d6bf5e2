/*
 * Defines a powerup that fires a nuke through NukeFeature.fire when collected. Any exception from
 * firing goes to Game.handleException, so it does not propagate out of doCollect.
 */
package xap.powerups;

import xap.Game;
import xap.Player;
import xap.features.PowerupFeature;
import xap.features.full.NukeFeature;

/**
 * Fires a nuke.
 */
public class NukePowerupFeature extends PowerupFeature {

	public static final long serialVersionUID = 1L;

	public NukePowerupFeature(String name) {
		super(name);
	}

	protected EntityInstance doSpawn() {
		return new PowerupInstance() {
			protected void doCollect(Player player) {
				try {
					NukeFeature.fire();
				} catch (Exception e) {
					Game.handleException(e);
				}
			}
		};
	}
}
