package xap.gui;

import com.shavenpuppy.jglib.opengl.GLString;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.Color;
import org.lwjgl.util.Rectangle;

/**
 * A single line of text
 */
public class Label extends Component {

	/** Alignments */
	private static final int LEFT = 0, CENTRE = 1, RIGHT = 2;

	/** The text */
	private String text = "";

	/** The renderable string */
	private GLString string = new GLString(16);

	/** Alignment within our size */
	private int alignment = LEFT;

	/** Shadow offset and colour (no shadow when the colour is null) */
	private int shadowX, shadowY;
	private Color shadowColor;

	/** Scratch */
	private final Rectangle bounds = new Rectangle();

	/**
	 * C'tor
	 */
	public Label() {
		setCanFocus(false);
	}

	/**
	 * C'tor
	 * @param text
	 */
	public Label(String text) {
		this();
		setText(text);
	}

	/**
	 * Set the text
	 */
	public Label setText(String newText) {
		if (newText == null) {
			newText = "";
		}
		text = newText;
		if (string.capacity() < text.length()) {
			string = new GLString(text.length());
		}
		string.setText(text);
		invalidate();
		setChanged(true);
		return this;
	}

	public String getText() {
		return text;
	}

	/**
	 * @param newAlignment 0 left, 1 centre, 2 right
	 */
	public Label setAlignment(int newAlignment) {
		alignment = newAlignment;
		invalidate();
		return this;
	}

	/**
	 * Draw the text again under itself, offset by dx,dy, in the given colour
	 */
	public Label setShadow(int dx, int dy, Color color) {
		shadowX = dx;
		shadowY = dy;
		shadowColor = color;
		setChanged(true);
		return this;
	}

	/**
	 * Measure the text
	 */
	private Rectangle measure() {
		string.setFont(getFont());
		string.setLocation(0, 0);
		string.layout();
		return string.getBounds(bounds);
	}

	/**
	 * Size to the text
	 */
	public Component pack() {
		setSize(measure().getWidth(), getFont().getHeight());
		return this;
	}

	public void doLayout() {
		int w = measure().getWidth();
		int x = alignment == CENTRE ? (size.getWidth() - w) / 2 : alignment == RIGHT ? size.getWidth() - w : 0;
		string.setLocation(x, getFont().getDescent());
		string.layout();
	}

	protected void renderSelf() {
		if (text.length() == 0) {
			return;
		}
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
		if (shadowColor != null) {
			GL11.glPushMatrix();
			GL11.glTranslatef(shadowX, shadowY, 0.0f);
			setGLColor(shadowColor);
			string.render();
			GL11.glPopMatrix();
		}
		Color c = getForegroundColor();
		if (c == null) {
			c = Interface.getDefaultForeground();
		}
		if (!isEnabled()) {
			c = Interface.getControlDisabledTextColor();
		}
		setGLColor(c);
		string.render();
		GL11.glDisable(GL11.GL_TEXTURE_2D);
	}
}
