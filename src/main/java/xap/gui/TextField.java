/*
 * Single-line editable text field that keeps the real text in a StringBuffer and copies it into a
 * GLString for drawing, showing asterisks instead when in password mode. An inner event handler
 * passes keyboard, focus and mouse events to private methods that move the cursor, edit the
 * buffer, refresh the displayed text, restart the caret blink and notify editor listeners. Each
 * tick, doTick fades the text colour when the hover state changes, advances the swirly background,
 * blinks the caret while focused and reapplies the font when changed. Gaining focus saves the text
 * into undoBuffer, which Escape restores through setText.
 */
package xap.gui;

import com.shavenpuppy.jglib.Glyph;
import com.shavenpuppy.jglib.interpolators.LinearInterpolator;
import com.shavenpuppy.jglib.opengl.GLString;

import java.util.ArrayList;
import java.util.Iterator;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.Color;
import org.lwjgl.util.Rectangle;

/**
 * Single-line displayed text field
 */

public class TextField extends Component implements Editor {

	/** Cursor position */
	private int cursorPos;

	/** Buffer of edited text */
	protected StringBuffer buffer;

	/** Copy of text upon focus */
	private String undoBuffer;

	/** Is this really a password field */
	private boolean password;

	/** Scratch buffer for *** */
	private StringBuffer scratch;

	/** Blanked out */
	private boolean passwordEdited;

	/** Text colour */
	private Color textColor = new Color(Interface.getDefaultForeground());

	/** Default state */
	private static final int DEFAULT = 0;
	/** Highlighted state */
	private static final int HIGHLIGHTED = 1;

	/** Current state */
	private int currentState = DEFAULT;
	/** Next state */
	private int newState = DEFAULT;

	/** Transition speed */
	private static final int TRANSITION_SPEED = 12;
	/**
	 * Worked value 24: leaving from a settled state sets ticker to 24, and doTick's min(12,
	 * ticker) keeps the blend ratio at 1 for the first twelve ticks before it falls to 0.
	 */
	private static final int TOTAL_TRANSITION = 2 * TRANSITION_SPEED;
	/** Transitioning ticker (between states) */
	private int ticker = 1;

	/** Editor listeners */
	private final ArrayList editorListeners = new ArrayList();

	/** GL string */
	private final GLString string;

	/** Swirly background */
	private final SwirlyBackground swirlyBackground = new SwirlyBackground(this, 64.0f, 64.0f, null);

	/** Reused for text measurement */
	private static final Rectangle tempBounds = new Rectangle();

	/**
	 * caretBlink counts up each focused tick and the caret toggles once it passes 20, so each
	 * visible or hidden phase lasts 21 ticks.
	 */
	private static final int CARET_BLINK_FRAMES = 20;
	private int caretBlink;
	private boolean caretVisible;

	/**
	 * Constructor
	 */
	public TextField(int length, boolean password) {
		super();

		caretBlink = 0;
		caretVisible = true;

		this.password = password;
		// scratch exists only in password mode; setDisplayText uses it only when password is true.
		if (password) {
			scratch = new StringBuffer(length);
		}

		// length becomes the GLString capacity, which handleKeyTyped uses as the maximum number of
		// characters accepted.
		string = new GLString(length);
		buffer = new StringBuffer(length);

		class EventHandler extends MouseAdapter implements KeyboardListener, FocusListener {

			/**
			 * @see KeyboardListener#keyDown(Component, int)
			 */
			public boolean keyDown(Component src, int key) {
				return false;
			}

			/**
			 * @see KeyboardListener#keyTyped(Component, int)
			 */
			public boolean keyTyped(Component src, int key) {
				handleKeyTyped(key);
				return false;
			}

			/**
			 * @see KeyboardListener#keyUp(Component, int)
			 */
			public boolean keyUp(Component src, int key) {
				return false;
			}

			/**
			 * @see FocusListener#gainFocus(Component)
			 */
			public boolean gainFocus(Component src) {
				// Only the first focus of a password field clears the preset text, so the "*****"
				// placeholder is never edited as if it were the password; later focuses keep what
				// was typed.
				if (TextField.this.password && !TextField.this.passwordEdited) {
					TextField.this.passwordEdited = true;
					buffer.setLength(0);
					string.setText("");
				}
				// The cursor goes to the end, and the current text is saved for a later Escape.
				cursorPos = buffer.length();
				undoBuffer = getText();
				return false;
			}

			/**
			 * @see FocusListener#loseFocus(Component)
			 */
			public boolean loseFocus(Component src) {
				return false;
			}

			public boolean leftButtonDown(Component src, int x, int y) {
				handleLeftButtonDown(x, y);
				return false;
			}

			public boolean mouseEntered(Component src, int x, int y, int buttonFlags) {
				handleMouseEntered(x, y, buttonFlags);
				return false;
			}

			public boolean mouseExited(Component src, int x, int y, int buttonFlags) {
				handleMouseExited(x, y, buttonFlags);
				return false;
			}
		}
		EventHandler eventHandler = new EventHandler();
		addMouseListener(eventHandler);
		addKeyboardListener(eventHandler);
		addFocusListener(eventHandler);

		// In password mode this shows the fixed placeholder, because passwordEdited is still
		// false.
		setText("");
		setBackgroundColor(Interface.getControlBackgroundColor());
	}

	/**
	 * Constructor
	 */
	public TextField(int length) {
		this(length, false);
	}

	public void addEditorListener(EditorListener listener) {
		editorListeners.add(listener);
	}

	public int capacity() {
		return string.capacity();
	}

	public Component pack() {
		Glyph glyph = getFont().getFont().map('8');
		setSize(string.capacity() * glyph.getWidth() + 4, getFont().getAscent() + getFont().getDescent());
		return this;
	}

	protected boolean doTick() {
		boolean ret = false;

		if (!isShowing()) {
			return false;
		}

		// Settled, with no transition pending: the colour is set directly from the enabled,
		// highlight and foreground settings.
		if (currentState == newState && ticker <= 0) {

			// Determine colours
			if (isEnabled()) {
				if (currentState == HIGHLIGHTED) {
					textColor.setColor(Interface.getControlSelectedTextColor());
				} else {
					if (getForegroundColor() == null) {
						textColor.setColor(Interface.getDefaultForeground());
					} else {
						textColor.setColor(getForegroundColor());
					}
				}
			} else {
				textColor.setColor(Interface.getControlDisabledTextColor());
			}
		} else {
			if (ticker > 0) {
				--ticker;
			}
			// Clamping to 0 ends the fade and commits newState, so the next tick takes the settled
			// branch.
			if (ticker <= 0) {
				ticker = 0;
				currentState = newState;
			}
			// The ratio falls from 1 to 0 as ticker counts down; tickers above 12 hold it at 1.
			float transition = ((float) Math.min(TRANSITION_SPEED, ticker)) / TRANSITION_SPEED;
			Color c = getForegroundColor();
			if (c == null) {
				c = Interface.getDefaultForeground();
			}
			switch (newState) {
			case DEFAULT:
				textColor.set(
					(int) LinearInterpolator.instance.interpolate(
						c.getRed(),
						Interface.getControlSelectedTextColor().getRed(),
						transition),
					(int) LinearInterpolator.instance.interpolate(
						c.getGreen(),
						Interface.getControlSelectedTextColor().getGreen(),
						transition),
					(int) LinearInterpolator.instance.interpolate(
						c.getBlue(),
						Interface.getControlSelectedTextColor().getBlue(),
						transition),
					(int) LinearInterpolator.instance.interpolate(
						c.getAlpha(),
						Interface.getControlSelectedTextColor().getAlpha(),
						transition));
				break;
			case HIGHLIGHTED :
				textColor.set(
					(int) LinearInterpolator.instance.interpolate(
						Interface.getControlSelectedTextColor().getRed(),
						c.getRed(),
						transition),
					(int) LinearInterpolator.instance.interpolate(
						Interface.getControlSelectedTextColor().getGreen(),
						c.getGreen(),
						transition),
					(int) LinearInterpolator.instance.interpolate(
						Interface.getControlSelectedTextColor().getBlue(),
						c.getBlue(),
						transition),
					(int) LinearInterpolator.instance.interpolate(
						Interface.getControlSelectedTextColor().getAlpha(),
						c.getAlpha(),
						transition));
				break;
			}
			// A colour that is still changing needs another frame, so true is reported.
			ret = true;
		}

		ret |= swirlyBackground.doTick();

		if (hasFocus()) {
			++caretBlink;
			if (caretBlink > CARET_BLINK_FRAMES) {
				caretBlink = 0;
				caretVisible = !caretVisible;
			}
			ret = true;
		}

		// The font and baseline offset are reapplied only after a change, such as an edit or a
		// cursor move.
		if (isChanged()) {
			string.setFont(getFont());
			string.setLocation(0, getFont().getDescent());
		}

		return ret;
	}

	/**
	 * Called when an edit has changed
	 * @param key the key
	 */
	protected void editChanged(int key) {
		Iterator i = editorListeners.iterator();
		// Listeners are called in order until one returns true; any listeners after it are not
		// called.
		while (i.hasNext() && !((EditorListener) i.next()).editChanged(this, key)) {
			;
		}
	}

	public String getText() {
		return buffer.toString();
	}

	/**
	 * Key pressed
	 */
	private void handleKeyTyped(int key) {
		// The old position is compared at the end so that any cursor move makes the caret visible
		// and marks the field changed.
		int oldCursorPos = cursorPos;
		switch (key) {
			case Keyboard.KEY_ESCAPE :
				undo();
				cursorPos = buffer.length();
				break;
			case Keyboard.KEY_BACK :
				// Shift+Backspace removes everything before the cursor, e.g. "hello" with cursor 3
				// becomes "lo" with cursor 0. The cursor move triggers setChanged below.
				if (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT)) {
					buffer.delete(0, cursorPos);
					cursorPos = 0;
					setDisplayText(buffer.toString());
				} else if (cursorPos > 0) {
					buffer.delete(cursorPos - 1, cursorPos);
					--cursorPos;
					setDisplayText(buffer.toString());
				}
				break;
			case Keyboard.KEY_HOME :
			case Keyboard.KEY_UP :
				cursorPos = 0;
				break;
			case Keyboard.KEY_END :
			case Keyboard.KEY_DOWN :
				cursorPos = buffer.length();
				break;
			case Keyboard.KEY_LEFT :
				if (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT)) {
					cursorPos = 0;
				} else if (cursorPos > 0) {
					--cursorPos;
				}
				break;
			case Keyboard.KEY_RIGHT :
				if (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT)) {
					cursorPos = buffer.length();
				} else if (cursorPos < buffer.length()) {
					++cursorPos;
				}
				break;
			// Delete leaves the cursor where it is, so it calls setChanged itself rather than
			// relying on the cursor-move check.
			case Keyboard.KEY_DELETE :
				if (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT)) {
					buffer.delete(cursorPos, buffer.length());
					setDisplayText(buffer.toString());
					setChanged(true);
				} else if (cursorPos < buffer.length()) {
					buffer.delete(cursorPos, cursorPos + 1);
					setDisplayText(buffer.toString());
					setChanged(true);
				}
				break;
			default :
				// A full buffer ignores further characters; the key code is not used, only the
				// event character.
				if (buffer.length() == capacity()) {
					break;
				}
				char c = Keyboard.getEventCharacter();
				// Control characters such as tab are not inserted.
				if (!Character.isISOControl(c)) {
					buffer.insert(cursorPos++, c);
					setDisplayText(buffer.toString());
					setChanged(true);
				}
		}
		if (oldCursorPos != cursorPos) {
			caretVisible = true;
			caretBlink = 0;
			setChanged(true);
		}
		// Listeners hear every typed key, including keys that changed nothing.
		editChanged(key);
	}

	/**
	 * Set the text to be displayed
	 */
	private void setDisplayText(String text) {
		// scratch is grown or cut to the text length so one asterisk shows per character, e.g.
		// text length 3 with scratch "*****" gives "***".
		if (password) {
			if (scratch.length() < text.length()) {
				for (int i = scratch.length(); i < text.length(); ++i) {
					scratch.append('*');
				}
			} else {
				scratch.setLength(text.length());
			}
			string.setText(scratch.toString());
		} else {
			string.setText(text);
		}
	}

	/**
	 * Mouse clicked
	 */
	private void handleLeftButtonDown(int x, int y) {
		// The hit index is clamped to 0..text length so the cursor always lies within the buffer.
		cursorPos = string.getCharIndexAt(x, y);
		if (cursorPos < 0) {
			cursorPos = 0;
		} else if (cursorPos > getText().length()) {
			cursorPos = getText().length();
		}

		caretBlink = 0;
		caretVisible = true;

		setChanged(true);
	}

	/**
	 * Mouse entered
	 */
	private void handleMouseEntered(int x, int y, int buttonFlags) {
		// From a settled ticker of 0 this gives 12 ticks of fade; mid-exit with ticker 20, min(12,
		// 20) gives 0 and the switch is immediate.
		newState = HIGHLIGHTED;
		ticker = TRANSITION_SPEED - Math.min(TRANSITION_SPEED, ticker);
	}

	/**
	 * Mouse exited
	 */
	private void handleMouseExited(int x, int y, int buttonFlags) {
		newState = DEFAULT;
		// From settled this gives 24; partway through an enter fade with ticker 4 it gives 20.
		ticker = TOTAL_TRANSITION - ticker;
	}

	public void removeEditorListener(EditorListener listener) {
		editorListeners.remove(listener);
	}

	protected void renderBackground() {
		swirlyBackground.render();
	}

	public void renderSelf() {
		super.renderSelf();

		// Render the text
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glEnable(GL11.GL_BLEND);
		// MODULATE multiplies the glyph texture by the current colour, which is how textColor
		// tints the text.
		GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);

		setGLColor(textColor);
		string.render();
		// Texturing is turned off so the caret rectangle draws as a solid white block.
		GL11.glDisable(GL11.GL_TEXTURE_2D);

		if (hasFocus() && caretVisible) {
			// The caret offset is measured over the displayed string up to cursorPos, so in
			// password mode the asterisks are measured; the caret is 2 pixels wide and the full
			// height.
			int textWidth =
				getFont().getFont().getStringBounds(string.getText(), 0, cursorPos, tempBounds).getWidth();
			GL11.glColor3f(1.0f, 1.0f, 1.0f);
			GL11.glRecti(textWidth, 0, textWidth+2, getHeight());
		}
	}

	public TextField setText(String text) {
		// Before the first focus, a password field shows five asterisks whatever the text length,
		// while buffer still receives the real text.
		if (password && !passwordEdited) {
			string.setText("*****");
		} else {
			setDisplayText(text);
		}
		buffer.setLength(0);
		buffer.append(text);
		// setText, and so undo, leaves the cursor at the end of the new text.
		cursorPos = text.length();
		setChanged(true);
		return this;
	}

	public String toString() {
		return new StringBuffer("SingleLineEdit '").append(getText()).append("'").toString();
	}

	public void undo() {
		setText(undoBuffer);
	}

}
