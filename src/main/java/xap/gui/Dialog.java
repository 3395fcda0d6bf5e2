package xap.gui;

import java.util.Iterator;

import org.lwjgl.util.Color;

import xap.Game;

/**
 * Dialog class
 *
 */
public class Dialog extends Panel {

	/** A name for us */
	private final String name;
	
	/** The current focus */
	Component focus;
	
	/**
	 * Used when set; otherwise getDefaultFocus searches the children.
	 */
	private Component defaultFocus;
		
	/** Background colour variation per layer */
	private static final float COLOR_VARIATION = 90.0f;
	
	/** Opacity variation per layer */
	private static final float ALPHA_VARIATION = 0.0f;
	
	/** The swirly background rendererer */
	private final SwirlyBackground swirlyBackground = new SwirlyBackground(this, COLOR_VARIATION, ALPHA_VARIATION, null);

	/** Is on dialog list? */
	boolean addedToGui;
	
	public Dialog() {
		this("Dialog");
	}
	
	/**
	 * Constructor for Dialog.
	 */
	public Dialog(String name) {
		super();
		
		this.name = name;
		
		// Set the background color
		setBackgroundColor(new Color(64, 64, 64, 128));

		// Default startup should be invisible
		setVisible(false);
	}

	/**
	 * Try to centre this in the window
	 */
	public Component centre() {
		// Centres on an 800x600 area, offset by the border.
		setLocation((Game.WIDTH - getWidth()) / 2 + border.getX(), (Game.HEIGHT - getHeight()) / 2 + border.getY());
		return this;
	}

	/**
	 * Closes this dialog if it's open and visible
	 */
	public void close() {
		// Clearing addedToGui means the next setVisible(true) registers the dialog with Interface
		// again.
		if (!isVisible()) {
			return;
		}
		Interface.remove(this);
		addedToGui = false;
	}
	
	/**
	 * Opens this dialog if it's closed
	 */
	public void open() {
		setVisible(true);
	}
	
	protected boolean doTick() {
		return swirlyBackground.doTick();
	}
	
	/** 
	 * Set the default focus
	 */
	public void setDefaultFocus(Component df) {
		defaultFocus = df;
	}
	
	/**
	 * Get the default focus
	 */
	public Component getDefaultFocus() {
		if (defaultFocus != null)
			return defaultFocus;
		return findDefaultFocus(this);
	}
	
	/**
	 * Try to find a default focus component
	 */
	private Component findDefaultFocus(Component root) {
		// Depth first: each child is tested before its own children. Children of an invisible or
		// disabled container are still searched.
		if (root.children == null)
			return null;
		Iterator i = root.children.iterator();
		while (i.hasNext()) {
			Component child = (Component)i.next();
			if (child.isVisible() && child.isEnabled() && child.canFocus)
				return child;
			child = findDefaultFocus(child);
			if (child != null)
				return child;
		}
		return null;
	}
	
	/**
	 * Get the current focus
	 */
	public final Component getCurrentFocus() {
		return focus;
	}
	
	/**
	 * @return Returns the active.
	 */
	public final boolean isActive() {
		// Popups always count as active.
		if (!isPopup() && !Interface.isActiveDialog(this)) {
			return false;
		} else {
			return true;
		}
	}
	
	protected void renderBackground() {
		swirlyBackground.render();
	}
	
	/* (non-Javadoc)
	 * @see xap.gui.Component#toFront()
	 */
	public void toFront() {
		Interface.bringToFront(this);
	}

	/* (non-Javadoc)
	 * @see xap.gui.Component#toBack()
	 */
	public void toBack() {
		Interface.sendToBack(this);
	}
	
	public Component setEnabled(boolean newEnabled) {
		super.setEnabled(newEnabled);
		Interface.dialogsShuffled();
		return this;
	}

	public Component setVisible(boolean newVisible) {
		if (newVisible != isVisible()) {
			super.setVisible(newVisible);
			// Only the first showing, or the first after close(), adds the dialog to Interface.
			// Every other visibility change just reshuffles dialogs.
			if (newVisible && !addedToGui) {
				// First time visible.
				addedToGui = true;
				Interface.add(this);
			} else {
				Interface.dialogsShuffled();
			}
		}
		return this;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return name;
	}

	public Dialog getDialog() {
		return this;
	}
	
	/**
	 * @return boolean
	 */
	protected boolean isPopup() {
		return false;
	}

}
