package xap.gui;

import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.opengl.GLFont;
import com.shavenpuppy.jglib.sprites.SpriteImage;

import java.io.PrintStream;
import java.util.ArrayList;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.util.Color;
import org.lwjgl.util.Point;
import org.lwjgl.util.Rectangle;
import org.lwjgl.util.Timer;

import xap.Bindings;
import xap.FluxMouse;
import xap.Game;

/**
 * The GUI manager: keeps the open dialogs (back to front), hands the mouse and keyboard to their
 * components, ticks and renders them, and owns the console and the default mouse pointer. Only the
 * top-most visible, enabled dialog is active and gets input (popups too).
 */
public final class Interface {

	/** Debug output */
	static final boolean DEBUG = false;

	/** The component holding the mouse capture */
	static Component capture;

	/** The component under the mouse this frame, and last frame */
	static Component objectUnderMouse, lastObjectUnderMouse;

	/** This frame's mouse state */
	static MouseEvent lastMousePos = new MouseEvent();

	/** Scratch point */
	static final Point local = new Point();

	/** Names of the fonts and the default pointer fetched by init() */
	private static final String DEFAULT_FONT = "arial-plain-12.glfont", TITLE_FONT = "impact-plain-24.glfont",
		DEFAULT_POINTER = "spriteimage.crosshair_default";

	/** Colours */
	private static final Color DEFAULT_FOREGROUND = new Color(200, 200, 220), CONTROL_BACKGROUND = new Color(32, 32, 64, 192),
		ENABLED_TEXT = new Color(255, 255, 255), DISABLED_TEXT = new Color(128, 128, 128), SELECTED_TEXT = new Color(255, 255, 0),
		ACTIVE_TITLE = new Color(64, 64, 192), INACTIVE_TITLE = new Color(64, 64, 64);

	/** The open dialogs, back to front, and those ticked so far this frame */
	private static final ArrayList dialogs = new ArrayList(), ticked = new ArrayList();

	private static GLFont defaultFont, windowTitleFont;
	private static MousePointer defaultPointer;
	private static Console console;
	private static Timer timer;
	private static PrintStream originalOut;
	private static boolean ignoreInput, consoleKeyWasDown;

	/** The mouse buttons held: bit 0 left, bit 1 right */
	private static int buttons;

	/** Tab order of the active dialog, rebuilt when flagged */
	private static final ArrayList focusPath = new ArrayList();
	private static boolean focusPathNeedsUpdating = true;

	private Interface() {
	}

	/**
	 * Create the fonts, pointer and console. System.out is copied to the console.
	 */
	public static void init() throws Exception {
		Component.screenBounds = new Rectangle(0, 0, Game.WIDTH, Game.HEIGHT);
		timer = new Timer();
		defaultFont = (GLFont) Resources.get(DEFAULT_FONT);
		windowTitleFont = (GLFont) Resources.get(TITLE_FONT);
		defaultPointer = new MousePointer((SpriteImage) Resources.get(DEFAULT_POINTER));
		console = new Console();
		originalOut = System.out;
		System.setOut(new PrintStream(console.output, true));
	}

	/**
	 * Drop every dialog and the console. Safe to call before init().
	 */
	public static void cleanup() {
		if (originalOut != null) {
			System.setOut(originalOut);
			originalOut = null;
		}
		dialogs.clear();
		focusPath.clear();
		console = null;
		capture = objectUnderMouse = lastObjectUnderMouse = null;
	}

	/**
	 * Handle input, then tick every open dialog
	 */
	public static void tick() {
		if (ignoreInput) {
			while (Keyboard.isCreated() && Keyboard.next()) {
				// Discard
			}
			while (Mouse.isCreated() && Mouse.next()) {
				// Discard
			}
		} else {
			tickConsoleKey();
			tickMouse();
			tickKeyboard();
		}
		// Back to front; a dialog opened by another's tick still gets its first tick before it is rendered
		ticked.clear();
		for (int i = 0; i < dialogs.size(); i ++) {
			Dialog d = (Dialog) dialogs.get(i);
			if (!ticked.contains(d)) {
				ticked.add(d);
				d.tick();
				i = -1;
			}
		}
	}

	/**
	 * Render the open dialogs back to front, then the mouse pointer
	 */
	public static void render() {
		for (int i = 0; i < dialogs.size(); i ++) {
			((Dialog) dialogs.get(i)).render();
		}
		MousePointer pointer = objectUnderMouse == null ? null : objectUnderMouse.getMousePointer();
		if (pointer == null) {
			pointer = defaultPointer;
		}
		if (pointer != null) {
			pointer.render();
		}
	}

	/**
	 * Show or hide the console when its binding goes down
	 */
	private static void tickConsoleKey() {
		boolean down = Bindings.isConsoleDown();
		if (down && !consoleKeyWasDown && console != null) {
			if (isConsoleVisible()) {
				console.hide();
			} else {
				console.show();
				console.toFront();
			}
		}
		consoleKeyWasDown = down;
	}

	/**
	 * Read the mouse: each button event is handed on as a step of its own, so a quick click
	 * is not lost between frames
	 */
	private static void tickMouse() {
		FluxMouse.tick();
		int dz = 0;
		boolean stepped = false;
		if (Mouse.isCreated()) {
			dz = Mouse.getDWheel();
			while (Mouse.next()) {
				int b = Mouse.getEventButton();
				if (b == 0 || b == 1) {
					buttons = Mouse.getEventButtonState() ? buttons | 1 << b : buttons & ~(1 << b);
					mouseStep(dz);
					dz = 0;
					stepped = true;
				}
			}
		}
		if (!stepped) {
			mouseStep(dz);
		}
	}

	/**
	 * Find the component under the mouse and send it the mouse's movement and buttons
	 */
	private static void mouseStep(int dz) {
		int flags = buttons;
		MouseEvent m = lastMousePos;
		m.oldX = m.x;
		m.oldY = m.y;
		m.oldButtonFlags = m.newButtonFlags;
		m.x = FluxMouse.getX();
		m.y = FluxMouse.getY();
		m.dz = dz;
		m.newButtonFlags = flags;

		lastObjectUnderMouse = objectUnderMouse;
		objectUnderMouse = null;
		local.setLocation(m.x, m.y);
		for (int i = dialogs.size(); -- i >= 0; ) {
			Dialog d = (Dialog) dialogs.get(i);
			Component c = d.getComponentUnderMouse(local);
			if (c != null) {
				objectUnderMouse = d.isActive() ? c : null;
				break;
			}
		}

		if (capture != null) {
			capture.processMouseEvent();
		} else {
			if (objectUnderMouse != lastObjectUnderMouse) {
				if (lastObjectUnderMouse != null) {
					lastObjectUnderMouse.getLocalLocation(m.x, m.y, local);
					lastObjectUnderMouse.mouseExited(local.getX(), local.getY(), flags);
					lastObjectUnderMouse.setChanged(true);
				}
				if (objectUnderMouse != null) {
					objectUnderMouse.getLocalLocation(m.x, m.y, local);
					objectUnderMouse.mouseEntered(local.getX(), local.getY(), flags);
					objectUnderMouse.setChanged(true);
				}
			} else if (objectUnderMouse != null && (m.x != m.oldX || m.y != m.oldY)) {
				objectUnderMouse.getLocalLocation(m.x, m.y, local);
				objectUnderMouse.mouseMoved(local.getX(), local.getY(), flags);
			}
			int pressed = flags & ~m.oldButtonFlags;
			if (objectUnderMouse != null && pressed != 0) {
				objectUnderMouse.getLocalLocation(m.x, m.y, local);
				if ((pressed & 1) != 0) {
					objectUnderMouse.leftButtonDown(local.getX(), local.getY());
				} else {
					objectUnderMouse.rightButtonDown(local.getX(), local.getY());
				}
			}
		}
		if (dz != 0 && objectUnderMouse != null) {
			objectUnderMouse.getLocalLocation(m.x, m.y, local);
			objectUnderMouse.scrollyWheel(local.getX(), local.getY(), dz);
		}
	}

	/**
	 * Send key presses and releases to the focus of the active dialog; Tab moves the focus
	 */
	private static void tickKeyboard() {
		while (Keyboard.isCreated() && Keyboard.next()) {
			Dialog active = getActiveDialog();
			if (active == null) {
				continue;
			}
			if (active.focus == null) {
				setCurrentFocus(active);
			}
			Component target = active.focus;
			if (target == null) {
				continue;
			}
			if (target.keyboardDelegate != null) {
				target = target.keyboardDelegate;
			}
			int key = Keyboard.getEventKey();
			if (Keyboard.getEventKeyState() && Bindings.isConsoleDown()) {
				// The console key only shows and hides the console
				continue;
			}
			if (!Keyboard.getEventKeyState()) {
				target.keyUp(key);
			} else if (key == Keyboard.KEY_TAB) {
				boolean prior = Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) || Keyboard.isKeyDown(Keyboard.KEY_RSHIFT);
				if (!(prior ? target.handlePriorFocus() : target.handleNextFocus())) {
					moveFocus(active, prior ? -1 : 1);
				}
			} else {
				target.keyDown(key);
			}
		}
	}

	/**
	 * Move the focus along the active dialog's tab order
	 */
	private static void moveFocus(Dialog active, int step) {
		if (focusPathNeedsUpdating || focusPath.isEmpty() || ((Component) focusPath.get(0)).getDialog() != active) {
			focusPath.clear();
			addFocusPath(active);
			focusPathNeedsUpdating = false;
		}
		int n = focusPath.size();
		if (n > 0) {
			int i = focusPath.indexOf(active.focus);
			setCurrentFocus((Component) focusPath.get(((i < 0 ? 0 : i + step) % n + n) % n));
		}
	}

	private static void addFocusPath(Component c) {
		if (c.children == null) {
			return;
		}
		for (int i = 0; i < c.children.size(); i ++) {
			Component child = (Component) c.children.get(i);
			if (child.isVisible() && child.isEnabled()) {
				if (child.canFocus) {
					focusPath.add(child);
				}
				addFocusPath(child);
			}
		}
	}

	/**
	 * @return the top-most visible, enabled dialog
	 */
	private static Dialog getActiveDialog() {
		for (int i = dialogs.size(); -- i >= 0; ) {
			Dialog d = (Dialog) dialogs.get(i);
			if (d.isVisible() && d.isEnabled()) {
				return d;
			}
		}
		return null;
	}

	public static boolean isActiveDialog(Dialog dialog) {
		return getActiveDialog() == dialog;
	}

	/**
	 * A dialog is shown for the first time: put it on top
	 */
	public static void add(Dialog dialog) {
		dialogs.remove(dialog);
		dialogs.add(dialog);
		dialogsShuffled();
	}

	/**
	 * A dialog is closed
	 */
	public static void remove(Dialog dialog) {
		dialogs.remove(dialog);
		if (capture != null && capture.getDialog() == dialog) {
			capture = null;
		}
		dialog.setVisible(false);
		dialogsShuffled();
	}

	public static void bringToFront(Dialog dialog) {
		if (dialogs.remove(dialog)) {
			dialogs.add(dialog);
			dialogsShuffled();
		}
	}

	public static void sendToBack(Dialog dialog) {
		if (dialogs.remove(dialog)) {
			dialogs.add(0, dialog);
			dialogsShuffled();
		}
	}

	/**
	 * The order, visibility or enabled state of the dialogs changed: give the active one a focus
	 */
	public static void dialogsShuffled() {
		focusPathNeedsUpdating = true;
		Dialog active = getActiveDialog();
		if (active != null && active.focus == null) {
			setCurrentFocus(active);
		}
	}

	public static Component getCapture() {
		return capture;
	}

	public static void setCapture(Component newCapture) {
		capture = newCapture;
	}

	/**
	 * Focus a component in its dialog. A dialog passes the focus on to its default focus.
	 */
	public static void setCurrentFocus(Component c) {
		if (c instanceof Dialog && ((Dialog) c).getDefaultFocus() != null) {
			c = ((Dialog) c).getDefaultFocus();
		}
		Dialog d = c.getDialog();
		if (d == null || d.focus == c) {
			return;
		}
		Component old = d.focus;
		d.focus = c;
		if (old != null) {
			old.hasFocus = false;
			old.loseFocus();
			old.setChanged(true);
		}
		c.hasFocus = true;
		c.gainFocus();
		c.setChanged(true);
	}

	public static void setFocusPathNeedsUpdating(boolean needsUpdating) {
		focusPathNeedsUpdating = needsUpdating;
	}

	public static void addConsoleListener(ConsoleListener listener) {
		console.add(listener);
	}

	public static boolean isConsoleVisible() {
		return console != null && console.isVisible();
	}

	public static void setIgnoreInput(boolean ignore) {
		ignoreInput = ignore;
	}

	/**
	 * @return seconds since init
	 */
	public static float getTime() {
		return timer == null ? 0.0f : timer.getTime();
	}

	public static float getDoubleClickTime() {
		return 0.4f;
	}

	public static GLFont getDefaultFont() {
		return defaultFont;
	}

	public static GLFont getWindowTitleFont() {
		return windowTitleFont;
	}

	public static Color getDefaultForeground() {
		return DEFAULT_FOREGROUND;
	}

	public static Color getControlBackgroundColor() {
		return CONTROL_BACKGROUND;
	}

	public static Color getControlEnabledTextColor() {
		return ENABLED_TEXT;
	}

	public static Color getControlDisabledTextColor() {
		return DISABLED_TEXT;
	}

	public static Color getControlSelectedTextColor() {
		return SELECTED_TEXT;
	}

	public static Color getWindowActiveTitleBarColor() {
		return ACTIVE_TITLE;
	}

	public static Color getWindowInactiveTitleBarColor() {
		return INACTIVE_TITLE;
	}
}
