package xap.gui;

/**
 * @class GroupButtonListener
 *
 *	Listeners of group buttons
 */
public interface GroupButtonListener {

	/**
	 * Called when a group button changes state
	 * @return true if the event is used up
	 * @param check the button that changed
	 * @param newState whether now checked
	 */
	public boolean groupButtonChanged(GroupButton check, boolean newState);

}
