/*
 * Defines a powerup that adds one life to the collecting player; each doSpawn call returns a new
 * instance that does this on collection.
 */
package xap.powerups;

import xap.Player;
import xap.features.PowerupFeature;

/**
 * Gives an extra life.
 */
public class ExtraLifePowerupFeature extends PowerupFeature {

	public static final long serialVersionUID = 1L;

	public ExtraLifePowerupFeature(String name) {
		super(name);
	}

	protected EntityInstance doSpawn() {
		return new PowerupInstance() {
			protected void doCollect(Player player) {
				player.addLives(1);
			}
		};
	}
}
