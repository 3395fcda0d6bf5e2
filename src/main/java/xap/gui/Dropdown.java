/*
 * Shows the selected value in a label next to a 16-pixel arrow button. The label and the button
 * delegate to the Dropdown, so a selection on either one toggles a popup Dialog. That popup holds
 * a ScrollPane over a ListBox built from the same values array. Picking a row closes the popup and
 * goes through setSelectedValue, which moves the highlight, updates the label and notifies
 * DropdownListeners. The popup also closes itself when mouse button 0 is pressed outside it while
 * nothing holds the capture.
 */
package xap.gui;

import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.opengl.GLTexture;

import java.util.ArrayList;
import java.util.Iterator;

import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.Color;
import org.lwjgl.util.Point;
import org.lwjgl.util.Rectangle;

import xap.FluxMouse;

public class Dropdown extends Component {
	
	private ScrollPane scrollPane;
	private Component button;
	private ListBox listBox;
	private Label label;
	private Dialog popup;
	/**
	 * Shared by all instances and reloaded by each constructor. The button draws its left half
	 * normally and its right half while pressed.
	 */
	private static GLTexture dropdownTexture;
	private boolean popupVisible;
	
	/** List of listeners */
	private ArrayList dropdownListeners;

	/** The selected value */
	private Object selectedValue;

	/** The selected row */
	private int selectedRow;
	
	/**
	 * Row numbers from the ListBox index this array directly.
	 */
	private Object[] values;
	
	private class EventHandler extends MouseAdapter implements SelectionListener, ListBoxListener {
	
		EventHandler() {}

		/* (non-Javadoc)
		 * @see xap.gui.SelectionListener#selected(xap.gui.Component)
		 */
		public boolean selected(Component src) {
			// A selection on the Dropdown, or on its delegating label or button, opens or closes
			// the popup.
			toggle();
			return false;
		}
	
		/* (non-Javadoc)
		 * @see xap.gui.SelectionListener#selectDown(xap.gui.Component)
		 */
		public boolean selectDown(Component src) {
			return false;
		}
	
		/* (non-Javadoc)
		 * @see xap.gui.SelectionListener#selectUp(xap.gui.Component)
		 */
		public boolean selectUp(Component src) {
			return false;
		}
		
		/* (non-Javadoc)
		 * @see xap.gui.ListBoxListener#rowsUpdated(xap.gui.ListBox, int, int)
		 */
		public void rowsUpdated(ListBox list, int firstRow, int lastRow) {
		}
	
		/* (non-Javadoc)
		 * @see xap.gui.ListBoxListener#rowsInserted(xap.gui.ListBox, int, int)
		 */
		public void rowsInserted(ListBox list, int firstRow, int lastRow) {
		}
	
		/* (non-Javadoc)
		 * @see xap.gui.ListBoxListener#rowsDeleted(xap.gui.ListBox, int, int)
		 */
		public void rowsDeleted(ListBox list, int firstRow, int lastRow) {
		}
	
		/* (non-Javadoc)
		 * @see xap.gui.ListBoxListener#rowSelected(xap.gui.ListBox, int, boolean)
		 */
		public void rowSelected(ListBox list, int row, boolean selected) {
			// Only a selection, not a deselection, closes the popup. The row must index the same
			// array the ListBox was built from. setSelectedValue's own selection of its row is not
			// passed back to it.
			if (selected && row != selectedRow) {
				setPopupVisible(false);
				setSelectedValue(values[row]);
			}
		}
	}
	
	private final EventHandler eventHandler = new EventHandler();
	
	/**
	 * Drawn and ticked only while the Dropdown has focus; otherwise the normal background is
	 * drawn.
	 */
	private final SwirlyBackground swirlyBackground = new SwirlyBackground(this, 64, 64, null);
	private static final Rectangle tempBounds = new Rectangle();

	/**
	 * values must be non-empty with non-null elements; values[0] and the equals calls in
	 * setSelectedValue depend on that.
	 */
	public Dropdown(Object[] values) throws Exception {
		this.values = values;
		
		dropdownTexture = (GLTexture) Resources.get("dropdowns.texture");
		setBackgroundColor(Interface.getControlBackgroundColor());
		label = new Label();
		label.pack();
		listBox = new ListBox(values);
		listBox.setBackgroundColor(new Color(0, 0, 64, 64));
		button = new Component() {
			protected void renderSelf() {
				dropdownTexture.render();
				float tx = 0.0f;
				if (Dropdown.this.isSelectDown()) {
					tx = 0.5f;
				}
				GL11.glEnable(GL11.GL_TEXTURE_2D);
				GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_REPLACE);
				GL11.glBegin(GL11.GL_QUADS);
				GL11.glTexCoord2f(tx, 1);
				GL11.glVertex2i(0, 0);
				GL11.glTexCoord2f(tx + 0.5f, 1);
				GL11.glVertex2i(16, 0);
				GL11.glTexCoord2f(tx + 0.5f, 0);
				GL11.glVertex2i(16, 16);
				GL11.glTexCoord2f(tx, 0);
				GL11.glVertex2i(0, 16);
				GL11.glEnd();
			}
		};
		this.scrollPane = new ScrollPane(ScrollPane.HORIZONTAL_SCROLLBAR_NEVER, ScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		// The popup's list shows eight label heights before scrolling.
		scrollPane.setSize(listBox.getWidth(), label.getHeight() * 8);
		scrollPane.setView(listBox);
		scrollPane.setClipped(false);
		addChild(label);
		addChild(button);
		// Runs before any listener is attached, so the ListBox change is not fed back and no
		// DropdownListener is notified.
		setSelectedValue(values[0]);
		label.setDelegate(this);
		button.setDelegate(this);
		addSelectionListener(eventHandler);
		listBox.addListListener(eventHandler);
		// isPopup returning true makes Dialog.isActive report it active even when Interface has
		// another active dialog.
		popup = new Dialog() {{
			addChild(Dropdown.this.scrollPane);
			setSize(Dropdown.this.scrollPane.getWidth(), Dropdown.this.scrollPane.getHeight());
		}
			public void doLayout() {
				setSize(Dropdown.this.scrollPane.getWidth(), Dropdown.this.scrollPane.getHeight());
			}
			protected boolean isPopup() {
				return true;
			}
			protected boolean doTick() {
				// Button 0 down, with no capture and no child under the pointer, closes the popup.
				if (Mouse.isButtonDown(0) && Interface.getCapture() == null && getComponentUnderMouse(new Point(FluxMouse.getX(), FluxMouse.getY())) == null) {
					Dropdown.this.setPopupVisible(false);
				}
				return super.doTick();
			}
		};
		layout();
	}
	
	protected boolean doTick() {
		if (hasFocus()) {
			swirlyBackground.doTick();
		}
		return super.doTick();
	}
	
	protected void renderBackground() {
		if (hasFocus()) {
			swirlyBackground.render();
		} else {
			super.renderBackground();
		}
	}

	public void doLayout() {
		// With a width of 120, the label gets 101, and the button sits 3 pixels past it and ends
		// at 120 when the label starts at 0.
		label.setWidth(getWidth() - (button.getWidth() + 3));
		button.setBounds(label.getX() + label.getWidth() + 3, 0, 16, 16);
		scrollPane.setSize(getWidth(), label.getHeight() * 8);
		popup.layout();
	}

	public void toggle() {
		setPopupVisible(!popupVisible);
	}
	
	/**
	 * @return Returns the popupVisible.
	 */
	public boolean isPopupVisible() {
		return popupVisible;
	}
	
	/**
	 * @param visible The popupVisible to set.
	 */
	public void setPopupVisible(boolean visible) {
		popupVisible = visible;
		if (popupVisible) {
			Point loc = getScreenLocation(null);
			// Lowers y by the popup's height from the component's screen position, clamped at 0.
			loc.setY(Math.max(0, loc.getY() - popup.getHeight()));
			popup.setLocation(loc.getX(), loc.getY());
			popup.open();
		} else {
			popup.close();
		}
	}


	/**
	 * Add a dropdown listener
	 * @param listener The listener to add
	 */
	public void addDropdownListener(DropdownListener listener) {
		if (dropdownListeners == null) {
			// Created lazily and set back to null when emptied, which is why fireSelectionEvent
			// checks for null.
			dropdownListeners = new ArrayList(1);
		}
		dropdownListeners.add(listener);
	}
	
	/**
	 * Remove a dropdown listener
	 * @param listener The listener to remove
	 */
	public void removeDropdownListener(DropdownListener listener) {
		if (dropdownListeners != null) {
			dropdownListeners.remove(listener);
			if (dropdownListeners.size() == 0) {
				dropdownListeners = null;
			}
		}
	}
	
	/**
	 * Fire a selection event
	 */
	private void fireSelectionEvent() {
		if (dropdownListeners != null) {
			Iterator i = dropdownListeners.iterator();
			while (i.hasNext()) {
				((DropdownListener)i.next()).selectionMade(this, getSelectedValue());
			}
		}
	}
	
	/**
	 * Get the selected value
	 */
	public Object getSelectedValue() {
		return selectedValue;
	}
	
	/**
	 * Set the selected value and hilight it
	 */
	public void setSelectedValue(Object newSelectedValue) {
		// Linear search with equals. A value not in values changes nothing and fires nothing,
		// while the current value again re-fires the event.
		for (int i = 0; i < values.length; i ++) {
			if (values[i].equals(newSelectedValue)) {
				listBox.selectRow(selectedRow, false);
				selectedRow = i;
				listBox.selectRow(selectedRow, true);
				selectedValue = values[i];
				label.setText(selectedValue.toString());
				fireSelectionEvent();
				break;
			}
		}
	}

}
