package xap.gui;

import org.lwjgl.util.Point;
import org.lwjgl.util.Rectangle;

/**
 * A scrolling View.  Initialise with a "view" - a Component that you want to display, and
 * it will be rendered with scroll bars. A scroll bar will only be displayed if the
 * "view" is too big to fit inside the container.  You can specify whether the scroll bars
 * should always be displayed.
 */
public class ScrollPane extends Component {
	/** The view */
	private Component view;
	/** Current viewport location */
	private final Point position = new Point();
	/** Scroll bar for horizontal scrolling */
	private final Slider horizScrollBar;
	/** Scroll bar for vertical scrolling */
	private final Slider vertScrollBar;
	/** Guards against recursive updates between the scroll bars and the view */
	private boolean isAdjusting;

	/** Viewport */
	private class ViewPort extends Panel {
		/**
		 * Constructor for ViewPort.
		 */
		ViewPort() {
			super();
			ScrollPane.this.addChild(this);
		}

		/**
		 * Ensures the given area is visible; scrolls the view if not.
		 * @param area
		 */
		public void ensureVisible(Rectangle area) {
			if (!(area.getX() >= 0 && area.getY() >= 0 && area.getX() + area.getWidth() <= viewPort.getWidth() && area.getY() + area.getHeight() < viewPort.getHeight())) {
				// Area is not visible, scroll to it!
				int tx = position.getX();
				int ty = position.getY();
				// Scrolls by the smallest amount that brings the area in. With a viewport 200 wide
				// and an area at x 180 and width 40, tx grows by 20.
				if (area.getX() < 0) {
					tx += area.getX();
				} else {
					if (area.getX() >= viewPort.getWidth() - area.getWidth()) {
						tx += area.getWidth() + area.getX() - viewPort.getWidth();
					}
				}
				if (area.getY() < 0) {
					ty += area.getY();
				} else {
					if (area.getY() >= viewPort.getHeight() - area.getHeight()) {
						ty += area.getHeight() + area.getY() - viewPort.getHeight();
					}
				}
				// Going through setViewLocation keeps the scroll bars in step.
				setViewLocation(tx, ty);
			}
		}

	}

	/** The viewport */
	private final ViewPort viewPort;

	/** The horizontal scroll bar is only displayed if the view exceeds the viewport */
	public final static int HORIZONTAL_SCROLLBAR_AS_NEEDED = 0;
	/** The horizontal scroll bar will always be displayed */
	public final static int HORIZONTAL_SCROLLBAR_ALWAYS = 1;
	/** The horizontal scroll bar will not be displayed */
	public final static int HORIZONTAL_SCROLLBAR_NEVER = 2;

	/** The vertical scroll bar is only displayed if the view exceeds the viewport */
	public final static int VERTICAL_SCROLLBAR_AS_NEEDED = 0;
	/** The vertical scroll bar will always be displayed */
	public final static int VERTICAL_SCROLLBAR_ALWAYS = 1;
	/** The vertical scroll bar will not be displayed */
	public final static int VERTICAL_SCROLLBAR_NEVER = 2;

	/** The horizontal scroll bar policy */
	private final int horizScrollBarPolicy;
	/** The vertical scroll bar policy */
	private final int vertScrollBarPolicy;

	/**
	 * Constructor
	 * @throws Exception
	 */
	public ScrollPane() throws Exception {
		this(HORIZONTAL_SCROLLBAR_AS_NEEDED, VERTICAL_SCROLLBAR_AS_NEEDED);
	}

	/**
	 * Constructor
	 * @param horizScrollbarPolicy
	 * @param vertScrollbarPolicy
	 * @throws Exception
	 */
	public ScrollPane(int horizScrollbarPolicy, int vertScrollbarPolicy) throws Exception {
		super();
		this.viewPort = new ViewPort();
		this.horizScrollBarPolicy = horizScrollbarPolicy;
		this.vertScrollBarPolicy = vertScrollbarPolicy;
		horizScrollBar = new Slider(Slider.HORIZONTAL, false);
		vertScrollBar = new Slider(Slider.VERTICAL, false);
		addChild(horizScrollBar);
		addChild(vertScrollBar);
		SliderListener eventHandler = new SliderListener() {

			/**
			 * @see xap.gui.SliderListener#valueChanged(Slider, int, int)
			 */
			public boolean valueChanged(Slider slider, int oldValue, int newValue) {
				// While a slider is moving the view, setViewLocation must not write values back
				// into the sliders. The same flag stops the slider echo when the view is moved
				// directly.
				if (!isAdjusting) {
					// Prevent recursive broadcast
					isAdjusting = true;
					if (slider == horizScrollBar) {
						// A slider value is the view offset itself, so it is used unchanged.
						setViewLocation(newValue, position.getY());
					} else {
						setViewLocation(position.getX(), newValue);
					}
					isAdjusting = false;
				}
				return false;	// Keep processing
			}
		};
		horizScrollBar.addSliderListener(eventHandler);
		vertScrollBar.addSliderListener(eventHandler);
	}

	/**
	 * Sets the view location
	 * @param x
	 * @param y
	 */
	public void setViewLocation(int x, int y) {
		// Unchanged positions return early, so no slider updates go out.
		if (position.getX() == x && position.getY() == y) {
			return;
		}
		position.setLocation(x, y);
		// The view moves opposite to the scroll offset: position (30, 0) puts it at x = -30.
		view.setLocation(-x, -y);

		if (!isAdjusting) {
			// Prevent recursive broadcast
			isAdjusting = true;
			horizScrollBar.setCurrentValue(x);
			// Page steps are asked of the view for the current viewport size and offset.
			horizScrollBar.setPrevPage(view.getHorizontalScrollPrevPage(viewPort.getWidth(), x));
			horizScrollBar.setNextPage(view.getHorizontalScrollNextPage(viewPort.getWidth(), x));
			vertScrollBar.setCurrentValue(y);
			vertScrollBar.setPrevPage(view.getVerticalScrollPrevPage(viewPort.getHeight(), y));
			vertScrollBar.setNextPage(view.getVerticalScrollNextPage(viewPort.getHeight(), y));
			isAdjusting = false;
		}
	}

	/**
	 * Gets the view location
	 * @param ret
	 * @return Point ret
	 */
	public Point getViewLocation(Point ret) {
		if (ret == null) {
			// A null argument gets a new Point; otherwise ret is filled and returned.
			ret = new Point(position);
		} else {
			ret.setLocation(position);
		}
		return ret;
	}

	/**
	 * @see xap.gui.Component#doLayout()
	 */
	public void doLayout() {

		if (view == null) {
			// With no view, bars set to appear as needed are hidden and the viewport takes the
			// whole pane.
			if (horizScrollBarPolicy == HORIZONTAL_SCROLLBAR_AS_NEEDED) {
				horizScrollBar.setVisible(false);
			}
			if (vertScrollBarPolicy == VERTICAL_SCROLLBAR_AS_NEEDED) {
				vertScrollBar.setVisible(false);
			}
			viewPort.setSize(getWidth(), getHeight());
			return;
		}

		// Visibility starts from the policy alone. An unknown policy trips the assertion and
		// otherwise counts as hidden.
		boolean hvis = false;
		switch (horizScrollBarPolicy) {
			case HORIZONTAL_SCROLLBAR_ALWAYS :
				hvis = true;
				break;
			case HORIZONTAL_SCROLLBAR_AS_NEEDED :
				hvis = view.getWidth() > getWidth();
				break;
			case HORIZONTAL_SCROLLBAR_NEVER :
				hvis = false;
				break;
			default :
				assert false;
		}
		boolean vvis = false;
		switch (vertScrollBarPolicy) {
			case VERTICAL_SCROLLBAR_ALWAYS :
				vvis = true;
				break;
			case VERTICAL_SCROLLBAR_AS_NEEDED :
				vvis = view.getHeight() > getHeight();
				break;
			case VERTICAL_SCROLLBAR_NEVER :
				vvis = false;
				break;
			default :
				assert false;
		}
		// Scroll bar breadth is 16 pixels; showing one bar may force the other
		hvis |= vvis && view.getWidth() > getWidth()- 16 && horizScrollBarPolicy != HORIZONTAL_SCROLLBAR_NEVER;
		// Each bar can make the other necessary, so the check runs twice per direction. A 200x200
		// pane holding a 190x250 view needs the vertical bar, which leaves 184 pixels of width and
		// so needs the horizontal bar too.
		vvis |= hvis && view.getHeight() > getHeight() - 16 && vertScrollBarPolicy != VERTICAL_SCROLLBAR_NEVER;
		hvis |= vvis && view.getWidth() > getWidth()-16 && horizScrollBarPolicy != HORIZONTAL_SCROLLBAR_NEVER;
		vvis |= hvis && view.getHeight() > getHeight() - 16 && vertScrollBarPolicy != VERTICAL_SCROLLBAR_NEVER;

		if (!hvis) {
			if (horizScrollBarPolicy == HORIZONTAL_SCROLLBAR_AS_NEEDED) {
				horizScrollBar.setVisible(false);
				// A hidden as-needed bar gets a maximum of 0, leaving no scroll range.
				horizScrollBar.setMaxValue(0);
			}
		} else {
			horizScrollBar.setMinValue(0);
			// The range is the overflow past the visible width. A view 500 wide in a pane 300 wide
			// with a vertical bar gives 500 - 284 = 216.
			horizScrollBar.setMaxValue(view.getWidth() - (getWidth() - ((vvis) ? 16 : 0)));
			horizScrollBar.setVisible(true);
		}

		if (!vvis) {
			if (vertScrollBarPolicy == VERTICAL_SCROLLBAR_AS_NEEDED) {
				vertScrollBar.setVisible(false);
				vertScrollBar.setMaxValue(0);
			}
		} else {
			vertScrollBar.setMinValue(0);
			vertScrollBar.setMaxValue(view.getHeight() - (getHeight() - ((hvis) ? 16 : 0)));
			vertScrollBar.setVisible(true);
		}

		if (hvis) {
			// The horizontal bar sits at y 0, so the viewport and the vertical bar start 16 pixels
			// up when it is shown.
			horizScrollBar.setLocation(0, 0).setSize(getWidth()-((vvis) ? 16 : 0), 16);
		}
		if (vvis) {
			vertScrollBar.setLocation(getWidth() - 16, (hvis) ? 16 : 0).setSize(16, getHeight()-((hvis) ? 16 : 0));
		}
		viewPort.setLocation(0, (hvis) ? 16 : 0).setSize((vvis) ? getWidth()-16 : getWidth(), (hvis) ? getHeight() - 16 : getHeight());

		if (vertScrollBarPolicy != VERTICAL_SCROLLBAR_NEVER) {
			if (!vvis) {
				// Without vertical scrolling, the view's bottom is offset by the height
				// difference. A viewport 200 high and a view 150 high give y = 50.
				view.setY(viewPort.getHeight() - view.getHeight());
			}
		}
	}

	/**
	 * Gets the view component
	 * @return Component
	 */
	public Component getView() {
		return view;
	}

	/**
	 * Sets the view
	 * @param view Component
	 */
	public void setView(Component view) {
		if (view != this.view) {
			if (this.view != null) {
				viewPort.removeChild(this.view);
			}
			this.view = view;
			if (view != null) {
				viewPort.addChild(this.view);
				view.revalidate();
			}
			setDelegate(view);
			viewPort.setDelegate(view);
			revalidate();	// Pick up on new constraints
			if (view != null) {
				// The vertical maximum is the position that shows the top of the view.
				setViewLocation(0, vertScrollBar.getMaxValue());	// Always set to top
			}
		}
	}
}
