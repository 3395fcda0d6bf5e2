package xap.gui;

import java.util.ArrayList;
import java.util.Iterator;

import org.lwjgl.util.Dimension;

/**
 * A Panel containing an OK and Cancel button
 */
public class OKCancelPanel extends Panel {

	private CommandButton okButton;
	private CommandButton cancelButton;
	/**
	 * Listeners are called in registration order, and one added twice is called twice.
	 */
	private final ArrayList listeners;

	/**
	 * Constructor for OKCancelPanel.
	 * @throws Exception
	 */
	public OKCancelPanel() throws Exception {
		super();

		this.listeners = new ArrayList();
		this.okButton = new CommandButton("OK");
		this.cancelButton = new CommandButton("Cancel");
		addChild(okButton);
		addChild(cancelButton);
		// Both buttons get a fixed 100 pixel width whatever their text.
		okButton.setWidth(100);
		cancelButton.setWidth(100);
		pack();
		initEvents();
	}

	/**
	 * Constructor
	 * @param okText
	 * @param cancelText
	 * @throws Exception
	 */
	public OKCancelPanel(String okText, String cancelText) throws Exception {
		super();
		this.listeners = new ArrayList();
		this.okButton = new CommandButton(okText);
		this.cancelButton = new CommandButton(cancelText);
		// Each button is widened by 40 pixels beyond its width after construction, so custom
		// labels get padding rather than a fixed width.
		okButton.setWidth(okButton.getWidth() + 40);
		cancelButton.setWidth(cancelButton.getWidth() + 40);
		addChild(okButton);
		addChild(cancelButton);
		pack();
		initEvents();
	}

	/**
	 * Adds an OKCancelListener.
	 * @param listener
	 */
	public void addOkCancelListener(OKCancelListener listener) {
		this.listeners.add(listener);
	}

	/**
	 * @see xap.gui.Component#doLayout()
	 */
	public void doLayout() {
		okButton.setLocation(10, 10);
		// Cancel is right-aligned to the parent with a 10 pixel margin, so a parent must be set
		// before layout. A parent 400 wide and a button 100 wide give x = 290.
		Dimension size = parent.getSize(null);
		cancelButton.setLocation(size.getWidth() - cancelButton.getWidth() - 10, 10);
		pack();
	}

	private void initEvents() {
		okButton.addCommandButtonListener(new CommandButtonListener() {

			public boolean selected(CommandButton button) {
				Iterator i = listeners.iterator();
				while (i.hasNext()) {
					((OKCancelListener) i.next()).okClicked();
				}
				// Returning false lets the button's other listeners run as well.
				return false;
			}
		});

		cancelButton.addCommandButtonListener(new CommandButtonListener() {

			public boolean selected(CommandButton button) {
				Iterator i = listeners.iterator();
				while (i.hasNext()) {
					((OKCancelListener) i.next()).cancelClicked();
				}
				return false;
			}
		});
	}

	/**
	 * Removes an OKCancelListener.
	 * @param listener
	 */
	public void removeOkCancelListener(OKCancelListener listener) {
		// Removes only the first matching registration.
		this.listeners.remove(listener);
	}

	/**
	 * Sets whether the OK button is enabled or not
	 * @param b
	 */
	public void setOKEnabled(boolean b) {
		this.okButton.setEnabled(b);
	}

	/**
	 * Sets whether the Cancel button is enabled or not
	 * @param b
	 */
	public void setCancelEnabled(boolean b) {
		this.cancelButton.setEnabled(b);
	}

}
