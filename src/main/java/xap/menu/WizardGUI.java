package xap.menu;

import xap.gui.Component;

/**
 * A wizard GUI.
 */
public interface WizardGUI {
	
	/**
	 * Returns our controls
	 */
	public Component getComponent();
	
	/**
	 * Returns our instructions
	 */
	public String getInstructions();
	
	/**
	 * Sets the wizard.
	 * @param w
	 */
	void setWizardDialog(WizardDialog w);
	
	/**
	 * @return true if validated, else false
	 */
	boolean validate();
	
	/**
	 * Checks for validness.
	 * @return an error string, or null if valid.
	 */
	String checkValid();
}
