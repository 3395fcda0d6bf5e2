/*
 * Defines a powerup that, when collected, creates a new blob through BlobFeature.createNewBlob at
 * the instance's own x and y; the collecting player is not used.
 */
package xap.powerups;

import xap.Player;
import xap.features.BlobFeature;
import xap.features.PowerupFeature;

/**
 * Makes a new blob where it was collected.
 */
public class ExtraBlobPowerupFeature extends PowerupFeature {

	public static final long serialVersionUID = 1L;

	public ExtraBlobPowerupFeature(String name) {
		super(name);
	}

	protected EntityInstance doSpawn() {
		return new PowerupInstance() {
			protected void doCollect(Player player) {
				BlobFeature.createNewBlob(position.getX(), position.getY());
			}
		};
	}
}
