/*
 * Defines a powerup whose instance, when collected, calls powerupLaser on the collecting player;
 * each doSpawn call returns a new instance.
 */
package xap.powerups;

import xap.Player;
import xap.features.PowerupFeature;

/**
 * Powers up the laser.
 */
public class LaserPowerupFeature extends PowerupFeature {

	public static final long serialVersionUID = 1L;

	public LaserPowerupFeature(String name) {
		super(name);
	}

	protected EntityInstance doSpawn() {
		return new PowerupInstance() {
			protected void doCollect(Player player) {
				player.powerupLaser();
			}
		};
	}
}
