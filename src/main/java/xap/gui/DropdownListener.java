/*
 * Callback receiving the Dropdown and each value that setSelectedValue matches.
 */
package xap.gui;

public interface DropdownListener {
	
	void selectionMade(Dropdown drp, Object value);

}
