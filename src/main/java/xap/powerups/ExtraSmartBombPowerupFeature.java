/*
 * Defines a powerup that adds one smart bomb to the collecting player; each doSpawn call returns a
 * new instance that does this on collection.
 */
package xap.powerups;

import xap.Player;
import xap.features.PowerupFeature;

/**
 * Gives an extra smart bomb.
 */
public class ExtraSmartBombPowerupFeature extends PowerupFeature {

	public static final long serialVersionUID = 1L;

	public ExtraSmartBombPowerupFeature(String name) {
		super(name);
	}

	protected EntityInstance doSpawn() {
		return new PowerupInstance() {
			protected void doCollect(Player player) {
				player.addSmartBombs(1);
			}
		};
	}
}
