/*
 * Defines a powerup whose instance, when collected, calls powerupAutofire on the collecting
 * player; each doSpawn call returns a new instance.
 */
package xap.powerups;

import xap.Player;
import xap.features.PowerupFeature;

/**
 * Turns on autofire.
 */
public class AutofirePowerupFeature extends PowerupFeature {

	public static final long serialVersionUID = 1L;

	public AutofirePowerupFeature(String name) {
		super(name);
	}

	protected EntityInstance doSpawn() {
		return new PowerupInstance() {
			protected void doCollect(Player player) {
				player.powerupAutofire();
			}
		};
	}
}
