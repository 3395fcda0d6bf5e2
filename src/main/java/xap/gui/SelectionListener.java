package xap.gui;

/**
 * Implement this interface if you want to receive selection/select down/select up events.
 */
public interface SelectionListener {

	/**
	 * Called when the select button goes down
	 * @param src
	 * @return boolean true to stop processing
	 */
	public boolean selectDown(Component src);

	/**
	 * Called when the select button comes up
	 * @param src
	 * @return boolean true to stop processing
	 */
	public boolean selectUp(Component src);

	/**
	 * Called when a selection is made
	 * @param src
	 * @return boolean true to stop processing
	 */
	public boolean selected(Component src);

}
