/*
 * Defines a powerup whose instance, when collected, calls addSpinningOrb on the collecting player;
 * each doSpawn call returns a new instance.
 */
package xap.powerups;

import xap.Player;
import xap.features.PowerupFeature;

/**
 * Gives a spinning orb.
 */
public class OrbPowerupFeature extends PowerupFeature {

	public static final long serialVersionUID = 1L;

	public OrbPowerupFeature(String name) {
		super(name);
	}

	protected EntityInstance doSpawn() {
		return new PowerupInstance() {
			protected void doCollect(Player player) {
				player.addSpinningOrb();
			}
		};
	}
}
