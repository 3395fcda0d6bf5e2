/*
 * Receives OKCancelPanel presses: okClicked for OK, cancelClicked for Cancel.
 */
package xap.gui;

public interface OKCancelListener {

	public void okClicked();
	public void cancelClicked();

}
