package xap.gui;

import com.shavenpuppy.jglib.opengl.GLFont;

import org.lwjgl.util.Point;
import org.lwjgl.util.Rectangle;

/**
 * A window
 */

public class Window extends Dialog {

	/** This is the text component for the title bar */
	private final Label titleText = new Label();

	/** Title */
	private String title;

	/** Origin of drag operation */
	private int dragOriginX;
	/** Origin of drag operation */
	private int dragOriginY;

	/**
	 * Constructor
	 * @param title
	 */
	public Window(String title) {

		// The title bar is the drag handle for the whole window.
		titleText.setDraggable(true).setDragCaptured(true);
		titleText.setBackgroundColor(Interface.getWindowActiveTitleBarColor());
		titleText.setForegroundColor(Interface.getControlEnabledTextColor());
		titleText.setAlignment(1);
		titleText.setFont(Interface.getWindowTitleFont());
		// The title bar is added first, so it is always child 0, which pack() relies on.
		addChild(titleText);

		class EventHandler implements DragListener {

			final Point parentLocation = new Point();

			/**
			 * @see DragListener#dragBegin(Component, int, int, int)
			 */
			public boolean dragBegin(Component src, int x, int y, int buttonFlags) {
				dragOriginX = x;
				dragOriginY = y;
				return false;
			}

			/**
			 * @see DragListener#dragDrop(Component, int, int, Component, int)
			 */
			public boolean dragDrop(Component src, int x, int y, Component source, int buttonFlags) {
				return false;
			}

			/**
			 * @see DragListener#dragEnd(Component, int)
			 */
			public boolean dragEnd(Component src, int buttonFlags) {
				return false;
			}

			/**
			 * @see DragListener#dragEnter(Component, int, int, Component, int)
			 */
			public boolean dragEnter(Component src, int x, int y, Component source, int buttonFlags) {
				return false;
			}

			/**
			 * @see DragListener#dragLeave(Component, int, int, Component, int)
			 */
			public boolean dragLeave(Component src, int x, int y, Component source, int buttonFlags) {
				return false;
			}

			/**
			 * @see DragListener#dragWithin(Component, int, int, Component, int)
			 */
			public boolean dragWithin(Component src, int x, int y, Component source, int buttonFlags) {
				// The window moves by the pointer's displacement from the point where the drag
				// began.
				parentLocation.setLocation(Window.this.location);
				parentLocation.translate(x - dragOriginX, y - dragOriginY);
				setLocation(parentLocation.getX(), parentLocation.getY());
				return false;
			}

		}

		EventHandler eventHandler = new EventHandler();
		titleText.addDragListener(eventHandler);

		setTitle(title);
	}

	protected boolean doTick() {
		boolean ret = super.doTick();

		if (isChanged()) {
			// The title bar sits along the top edge, at the window height minus the font height.
			titleText.setLocation(0, size.getHeight() - titleText.getFont().getHeight());
			titleText.setSize(size.getWidth(), titleText.getFont().getHeight());
		}

		// Set every tick so the bar colour follows activation changes without needing a layout
		// change.
		titleText.setBackgroundColor(
			isActive()
				? Interface.getWindowActiveTitleBarColor()
				: Interface.getWindowInactiveTitleBarColor());

		return ret;
	}

	/** 
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Sets the title text
	 * @param title
	 */
	public void setTitle(String title) {
		this.title = title;
		titleText.setText(title);
	}

	public String toString() {
		return new StringBuffer("Window ").append(getTitle()).toString();
	}

	/**
	 * Set the title bar font
	 */
	public void setTitleFont(GLFont font) {
		// The old title height is swapped for the new font's height, so the rest of the window
		// keeps its size.
		setHeight(getHeight() - titleText.getHeight());
		titleText.setFont(font);
		setHeight(getHeight() + font.getHeight());
	}

	public Component pack() {
		int n = children.size();
		if (n == 0) {
			return this;
		}

		Rectangle r = new Rectangle();
		Rectangle r2 = new Rectangle();
		// Index 0 is the title bar, so the bounds cover only the content children.
		for (int i = 1; i < n; ++i) // Ignore the title bar
		{
			Component c = (Component) children.get(i);
			r.union(c.getBounds(r2), r);
		}

		titleText.layout();
		// Room is added for the title bar plus 5 pixels.
		r.setHeight(r.getHeight() + titleText.getFont().getHeight() + 5);

		setBounds(r);

		return this;
	}

}
