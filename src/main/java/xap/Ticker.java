package xap;

import java.util.ArrayList;

/**
 * Ticked objects are managed by this class.
 */
public final class Ticker {

	// The fundamental tickable singleton list
	private static final ArrayList tickables = new ArrayList(64);

	private Ticker() {
		super();
	}

	/**
	 * A duplicate registration is caught only with assertions enabled. Otherwise the object ticks
	 * twice per update.
	 */
	public static void register(Ticked t) {
		assert !tickables.contains(t);
		tickables.add(t);
	}

	public static void deregister(Ticked t) {
		assert tickables.contains(t);
		tickables.remove(t);
	}

	/**
	 * @return true if any ticked object returned true
	 */
	public static boolean tick() {
		boolean ret = false;
		// The size is read once. Every object is ticked, even after one has returned true.
		for (int i = 0, n = tickables.size(); i < n; i ++) {
			Ticked t = (Ticked) tickables.get(i);
			ret |= t.tick();
		}

		return ret;
	}

}
