/*
 * Defines a powerup whose instance, when collected, calls powerupShield on the collecting player;
 * each doSpawn call returns a new instance.
 */
package xap.powerups;

import xap.Player;
import xap.features.PowerupFeature;

/**
 * Fills the shields.
 */
public class ShieldPowerupFeature extends PowerupFeature {

	public static final long serialVersionUID = 1L;

	public ShieldPowerupFeature(String name) {
		super(name);
	}

	protected EntityInstance doSpawn() {
		return new PowerupInstance() {
			protected void doCollect(Player player) {
				player.powerupShield();
			}
		};
	}
}
