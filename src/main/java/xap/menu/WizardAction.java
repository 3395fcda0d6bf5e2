package xap.menu;

/**
 * An action to do when the wizard finishes
 */
public interface WizardAction {
	/**
	 * Receives the same array given to the Wizard constructor, in step order.
	 */
	void doAction(WizardDialog[] dialogs);
}
