/*
 * Callbacks for a component gaining or losing focus.
 */
package xap.gui;

public interface FocusListener {

	public boolean gainFocus(Component source);
	
	public boolean loseFocus(Component source);
}
