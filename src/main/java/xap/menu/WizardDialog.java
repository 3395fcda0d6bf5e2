package xap.menu;

import org.lwjgl.util.Color;

import xap.gui.CommandButton;
import xap.gui.CommandButtonListener;
import xap.gui.Component;
import xap.gui.Interface;
import xap.gui.TextArea;
import xap.gui.Window;

/**
 * One page in a chain of wizard dialogs linked through nextWizard and prevWizard. A page with no
 * next page shows Finish, and pressing it calls wizard.finish() instead of moving on.
 */
public class WizardDialog extends Window {

	/**
	 * The Wizard
	 */
	private Wizard wizard;

	/**
	 * The next wizard dialog
	 */
	private WizardDialog nextWizard;

	/**
	 * The prev wizard dialog
	 */
	private WizardDialog prevWizard;

	/**
	 * The next button
	 */
	private CommandButton nextButton;

	/**
	 * The back button
	 */
	private CommandButton backButton;

	/**
	 * The cancel button
	 */
	private CommandButton cancelButton;

	/**
	 * The instruction text
	 */
	private TextArea instructionsTextArea;

	/**
	 * Event handler
	 */
	private class EventHandler implements CommandButtonListener {

		/* (non-Javadoc)
		 * @see xap.gui.CommandButtonListener#selected(xap.gui.CommandButton)
		 */
		public boolean selected(CommandButton cb) {
			if (cb == nextButton) {
				// Next 
				if (!controls.validate()) {
					// If validation fails, this page stays open and nothing else happens. The
					// listener returns false on every path.
					return false;
				}
				if (nextWizard != null) {
					close();
					// checkValid is called on the target page before it is shown. Its returned
					// string is not used here.
					nextWizard.controls.checkValid();
					nextWizard.setVisible(true);
				} else {
					// This is the last page. The dialog is not closed here, so closing it is left
					// to the wizard.
					wizard.finish();
				}
			} else if (cb == backButton) {
				// Back
				close();
				// setPrevWizard hides Back when prevWizard is null, so this branch expects a
				// previous page to be set.
				prevWizard.controls.checkValid();
				prevWizard.setVisible(true);
			} else if (cb == cancelButton) {
				// Cancel
				close();
			}
			return false;
		}

	}

	private final EventHandler eventHandler = new EventHandler();
	private WizardGUI controls;

	/**
	 * Constructor for WizardDialog.
	 * @param controls
	 * @throws java.lang.Exception
	 */
	public WizardDialog(WizardGUI controls) throws Exception {
		super(" ");
		this.controls = controls;
		// Gives this dialog to the controls before any layout, so the controls can refer back to
		// it.
		controls.setWizardDialog(this);
		
		// The buttons
		nextButton = new CommandButton("Next");
		backButton = new CommandButton("Back");
		cancelButton = new CommandButton("Cancel");
		instructionsTextArea = new TextArea();
		layout();
		instructionsTextArea.setBackgroundColor(new Color(255, 0, 0, 50));
		instructionsTextArea.setForegroundColor(Interface.getControlEnabledTextColor());
		final Component controlsComponent = controls.getComponent();
		instructionsTextArea.setWidth(controlsComponent.getWidth());
		instructionsTextArea.setText(controls.getInstructions());
		instructionsTextArea.layout();
		// The controls sit at y=50, so the instructions start 20 below them. For example, controls
		// 200 high span 50 to 250, and the instructions start at 270.
		instructionsTextArea.setY(controlsComponent.getHeight() + 70);
		controlsComponent.setY(50);

		// Position the buttons
		cancelButton.setWidth(100);
		nextButton.setWidth(100);
		backButton.setWidth(100);

		// The buttons are right-aligned on row y=0 with 10 between them. With controls 500 wide,
		// Cancel is at 400, Next at 290 and Back at 180.
		cancelButton.setLocation(controlsComponent.getWidth() - cancelButton.getWidth(), 0);
		nextButton.setLocation(cancelButton.getX() - nextButton.getWidth() - 10, 0);
		backButton.setLocation(nextButton.getX() - backButton.getWidth() - 10, 0);

		addChild(instructionsTextArea);
		addChild(controlsComponent);
		addChild(backButton);
		addChild(nextButton);
		addChild(cancelButton);
		layout();
		pack();
		setBorder(5, 5, 5, 5);
		centre();
		initEvents();
	}

	/**
	 * Initialise events
	 */
	private void initEvents() {
		cancelButton.addCommandButtonListener(eventHandler);
		nextButton.addCommandButtonListener(eventHandler);
		backButton.addCommandButtonListener(eventHandler);
	}

	/**
	 * @return the next dialog
	 */
	public WizardDialog getNextWizard() {
		return nextWizard;
	}

	/**
	 * @param nextWizard The nextWizard to set.
	 */
	public void setNextWizard(WizardDialog nextWizard) {
		this.nextWizard = nextWizard;
		// The label follows the link. A null next page makes this the Finish button.
		nextButton.setText(nextWizard == null ? "Finish" : "Next");
	}

	/**
	 * @return the prev dialog
	 */
	public WizardDialog getPrevWizard() {
		return prevWizard;
	}

	/**
	 * @param prevWizard The prevWizard to set.
	 */
	public void setPrevWizard(WizardDialog prevWizard) {
		this.prevWizard = prevWizard;
		
		backButton.setVisible(prevWizard != null);
	}

	/**
	 * @param wizard The wizard to set.
	 */
	public void setWizard(Wizard wizard) {
		this.wizard = wizard;
	}

	/**
	 * @return the wizard
	 */
	public Wizard getWizard() {
		return wizard;
	}

	/**
	 * @param enabled
	 */
	public void setNextEnabled(boolean enabled) {
		nextButton.setEnabled(enabled);
	}
	
	/**
	 * @return the controls
	 */
	public WizardGUI getControls() {
		return controls;
	}

}
