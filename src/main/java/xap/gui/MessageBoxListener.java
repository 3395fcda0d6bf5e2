package xap.gui;

/**
 * Listener interface for message box events.
 *
 */
public interface MessageBoxListener {
   /**
    * Invoked when the user responds to the dialog by pressing a button.
    *
    * @param source the MessageBox sending the event
    * @param value One of <code>MessageBoxListener.OK_SELECTED</code>,
    * <code>MessageBoxListener.YES_SELECTED</code>, <code>MessageBoxListener.NO_SELECTED</code>,
    * or <code>MessageBoxListener.CANCEL_SELECTED</code>.
    */
   public void messageBoxChoiceMade(MessageBox source, int value);

   /** Attached to an OK button. */
   public final static int OK_SELECTED = 0;

   /** Attached to a CANCEL button. */
   public final static int CANCEL_SELECTED = 1;

   /** Attached to YES button. */
   public final static int YES_SELECTED = 2;

   /** Attached to a NO button. */
   public final static int NO_SELECTED = 3;
}
