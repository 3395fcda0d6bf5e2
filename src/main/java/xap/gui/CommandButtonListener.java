package xap.gui;

/**
 * A CommandButtonListener receives events from a command button
 */
public interface CommandButtonListener {

    /**
     * Called to indicate that this button was pressed
     * @param src the command button
     * @return true if we have handled the message
     */
    public boolean selected(CommandButton src);

}
