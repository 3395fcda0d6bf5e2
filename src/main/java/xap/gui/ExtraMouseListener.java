/*
 * Callbacks for right-button clicks, presses and releases and for wheel scrolling, each given the
 * source component and pointer position.
 */
package xap.gui;

public interface ExtraMouseListener {
	
	public boolean rightButtonClicked(Component source, int x, int y, int clickCount);
	
	public boolean rightButtonDown(Component source, int x, int y);
	
	public boolean rightButtonUp(Component source, int x, int y);
	
	public boolean mouseWheelScrolled(Component source, int x, int y, int clicks);

}
