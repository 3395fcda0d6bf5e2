/*
 * Tallies entities near a point by kind, using the proximity search to fill a reused list. The
 * counters only ever grow, so reset must come before each calculate.
 */
package xap;

import java.util.ArrayList;

import xap.features.EntityFeature;

public class ProximityCounter {

	public int bullets;
	public int blobs;
	public int gidrahs;
	public int powerups;

    private final ArrayList entities = new ArrayList();

	public ProximityCounter() {
		super();
	}

	public void reset() {
		entities.clear();
		bullets = blobs = gidrahs = powerups = 0;
	}

	public void calculate(int x, int y, int radius) {
		EntityFeature.calculateProximity(x, y, radius, entities);

		for (int i = 0, n = entities.size(); i < n; i ++) {
			Entity entity = (Entity) entities.get(i);
            // The checks run in order, so an entity matching several types counts once, under the
            // first match; entities of other kinds are ignored.
            if (entity instanceof Bullet) {
				++ this.bullets;
			} else if (entity instanceof Blob) {
				++ this.blobs;
			} else if (entity instanceof Gidrah) {
				++this.gidrahs;
			} else if (entity instanceof Powerup) {
				++ this.powerups;
			}
		}
	}
}
