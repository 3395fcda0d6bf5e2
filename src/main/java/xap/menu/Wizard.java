package xap.menu;

/**
 * A Wizard controller. Manages a series of dialogs, each of which is a step in the wizard.
 */
public class Wizard {

	private final String title;
	private final int numSteps;
	private int currentStep;
	private final WizardAction action;
	private final WizardDialog[] dialogs;

	/**
	 * Constructor 
	 * @param dialogs The dialogs for each step in the wizard
	 */
	public Wizard(String title, WizardDialog[] dialogs, WizardAction action) {
		this.title = title;
		this.action = action;
		this.dialogs = dialogs;
		// The array is stored, not copied, so the caller's later changes to it are seen by finish.
		this.numSteps = dialogs.length;
		
		// Prepare all the dialogs
		for (int i = 0; i < dialogs.length; i ++) {
			dialogs[i].setWizard(this);
			// Titles read, for example, "Setup - Step 2 of 3". Only the first dialog starts
			// visible.
			dialogs[i].setTitle(title+" - Step "+(i+1)+" of "+numSteps);
			dialogs[i].setPrevWizard(i > 0 ? dialogs[i - 1] : null);
			dialogs[i].setNextWizard(i < dialogs.length - 1 ? dialogs[i + 1] : null);
			dialogs[i].setVisible(i == 0);
		}		
	}
	public void finish() {
		// The action receives every step's dialog in step order so it can read all the inputs.
		action.doAction(dialogs);
	}
}
