package xap;

import org.lwjgl.input.Mouse;

/**
 * The mouse position in the 800x600 GUI space (y up). The real mouse is grabbed, so the position
 * is built from its movements, scaled by the sensitivity. Interface ticks it once per frame.
 */
public class FluxMouse {

	/** Position, in GUI units */
	private static float x = 400, y = 300;

	/** Last frame's movement, in GUI units */
	private static int dx, dy;

	/** Sensitivity, 1..8; 4 moves one unit per mouse count */
	private static int sensitivity = 4;

	/** Whether the position follows the mouse */
	private static boolean trackingEnabled = true;

	private FluxMouse() {
	}

	/**
	 * Read the mouse's movement since the last frame
	 */
	public static void tick() {
		if (!Mouse.isCreated()) {
			dx = dy = 0;
			return;
		}
		float fx = Mouse.getDX() * sensitivity / 4.0f;
		float fy = Mouse.getDY() * sensitivity / 4.0f;
		if (!trackingEnabled) {
			dx = dy = 0;
			return;
		}
		float ox = x, oy = y;
		x = Math.max(0, Math.min(Game.WIDTH - 1, x + fx));
		y = Math.max(0, Math.min(Game.HEIGHT - 1, y + fy));
		dx = (int) x - (int) ox;
		dy = (int) y - (int) oy;
	}

	public static int getX() {
		return (int) x;
	}

	public static int getY() {
		return (int) y;
	}

	public static int getDX() {
		return dx;
	}

	public static int getDY() {
		return dy;
	}

	public static void setPosition(int newX, int newY) {
		x = newX;
		y = newY;
	}

	public static void setTrackingEnabled(boolean enabled) {
		trackingEnabled = enabled;
	}

	public static void setSensitivity(int newSensitivity) {
		sensitivity = newSensitivity;
	}
}
