package xap.gui;

/**
 * Message box class.  This will display a component with <code>Icon</code>, message and custom Components (with option)
 * combinations.
 *
 */
public class MessageBox extends Window {
   /** TextArea in which the message is actually rendered, contains word-wrapping. */
   private TextArea messageTextArea = new TextArea();

   /** Custom component view in this box (optional). */
   private Component customComponent;

   /** "OK" or "Yes" button used in some styles. */
   private CommandButton okYesButton;

   /** "No" button used in some styles. */
   private CommandButton noButton;

   /** "Cancel" button used in some styles. */
   private CommandButton cancelButton;

   /** Panel container for buttons. */
   private Panel buttonPanel = new Panel();

   /** Icon to be displayed. */
   private Picture icon = new Picture();

   /** Listener for events from this class. */
   private MessageBoxListener listener;

   /**
    * Box behaviour style. This defines what response buttons will be available to the user and is set on construction.  Valid values are:
    * <p><table border="1">
    *  <tr><td>EMPTY_DIALOG</td><td></td></tr>
    *  <tr><td>OK_DIALOG</td><td>"OK"</td></tr>
    *  <tr><td>CANCEL_DIALOG</td><td>"Cancel"</td></tr>
    *  <tr><td>OK_CANCEL_DIALOG</td><td>"OK", "Cancel"</td></tr>
    *  <tr><td>YES_NO_DIALOG</td><td>"Yes", "No"</td></tr>
    *  <tr><td>YES_NO_CANCEL_DIALOG</td><td>"Yes", "No", "Cancel"</td></tr>
    * </table></p>
    */
   private final int style;

   /**
    * Inner class implementation of button event listener.
    */
   private class EventHandler implements CommandButtonListener {
      EventHandler() {}

      public boolean selected(CommandButton cb) {
         // The box is already closed when the listener runs, and closes even with no listener.
         close();
         if (listener != null) {
            if (cb == okYesButton) {
               // The first button reports YES in the yes/no styles and OK otherwise.
               if (style == YES_NO_DIALOG || style == YES_NO_CANCEL_DIALOG) {
                  listener.messageBoxChoiceMade(MessageBox.this, MessageBoxListener.YES_SELECTED);
               } else {
                  listener.messageBoxChoiceMade(MessageBox.this, MessageBoxListener.OK_SELECTED);
               }
            } else if (cb == noButton) {
               listener.messageBoxChoiceMade(MessageBox.this, MessageBoxListener.NO_SELECTED);
            } else if (cb == cancelButton) {
               listener.messageBoxChoiceMade(MessageBox.this, MessageBoxListener.CANCEL_SELECTED);
            }
         }
         return false;
      }
   }

   private final EventHandler eventHandler = new EventHandler();

   /**
    * Constructor.  Uses "no custom component" option.
    * @param title message title.
    * @param message the message text.
    * @param style behaviour style of box, one of the <code>*_DIALOG</code> constants.
    * @throws Exception on low level errors.
    */
   public MessageBox(final String title, final String message, final int iconType, final int style, final MessageBoxListener listener) throws Exception {
      this(title, message, null, iconType, style, listener);
   }

   /**
    * Constructor with an optional custom component.
    * @param title message title.
    * @param message the message text.
    * @param customComponent custom component shown in the box, may be null.
    * @param style behaviour style of box, one of the <code>*_DIALOG</code> constants.
    * @throws Exception on low level errors.
    */
   public MessageBox(final String title, final String message, final Component customComponent, final int iconType, final int style, final MessageBoxListener listener) throws Exception {
      super(title);

      this.listener = listener;
      this.style = style;
      this.customComponent = customComponent;

      // We sort of go backwards with this dialog, creating everything first, then making
      // the whole thing visible, finding out sizes, and setting everything to the right place

      okYesButton = new CommandButton("OK");
      // All three buttons exist in every style; the switch below only hides the unused ones and
      // relabels the first as "Yes" where needed.
      noButton = new CommandButton("No");
      cancelButton = new CommandButton("Cancel");

      final int fontHeight = getFont().getHeight();

      // Layout the button panel
      buttonPanel.addChild(okYesButton);
      buttonPanel.addChild(noButton);
      buttonPanel.addChild(cancelButton);

      addChild(icon);
      addChild(messageTextArea);
      if (customComponent != null) addChild(customComponent);
      addChild(buttonPanel);

      final EventHandler eventHandler = new EventHandler();

      okYesButton.addCommandButtonListener(eventHandler);
      noButton.addCommandButtonListener(eventHandler);
      cancelButton.addCommandButtonListener(eventHandler);

      // Glob the buttons together and remove redundant ones based on style
      switch (style) {
         case EMPTY_DIALOG:
            okYesButton.setVisible(false);
            noButton.setVisible(false);
            cancelButton.setVisible(false);
            break;

         case OK_DIALOG:
            noButton.setVisible(false);
            cancelButton.setVisible(false);
            okYesButton.pack().setWidth(100);
            break;

         case CANCEL_DIALOG:
            okYesButton.setVisible(false);
            noButton.setVisible(false);
            cancelButton.pack().setWidth(100);
            break;

         case OK_CANCEL_DIALOG:
            noButton.setVisible(false);
            okYesButton.pack().setWidth(100);
            // Buttons are 100 wide at x 0, 110 and 220, leaving 10 pixels between them.
            cancelButton.pack().setWidth(100).setX(110);
            break;

         case YES_NO_DIALOG:
            cancelButton.setVisible(false);
            okYesButton.setText("Yes").pack().setWidth(100);
            noButton.pack().setWidth(100).setX(110);
            break;

         case YES_NO_CANCEL_DIALOG:
            okYesButton.setText("Yes").pack().setWidth(100);
            noButton.pack().setWidth(100).setX(110);
            cancelButton.pack().setWidth(100).setX(220);
            break;

         default:
            // An unknown style fails after children and listeners are already attached.
            throw new IllegalArgumentException("Unknown message box style " + style);
      }

      buttonPanel.pack();
      buttonPanel.setClipped(false);
      cancelButton.setClipped(false);
      noButton.setClipped(false);
      okYesButton.setClipped(false);

      // Estimate the size of the box (based on how many characters are in the message), or
      // we might as well lay out a TextArea into oblivion to find the msg size.

      // Pick a width based on message length, or the window width, whichever is less
      int minWidth = Math.max(Math.max(400, buttonPanel.getWidth()), Math.min(640, (message.length() * fontHeight) / 10));

      // minWidth is at least 400 or the button panel width, and the message term is capped at 640.
      // With font height 16, 500 characters give 500 * 16 / 10 = 800, capped to 640; 50 characters
      // give 80, so 400 wins. message must be non-null. A custom component can widen it further.
      if (customComponent != null)
         minWidth = Math.max(customComponent.getWidth(), minWidth);

      // Width is set before the text so the area wraps to it during layout.
      messageTextArea.setWidth(minWidth);
      messageTextArea.setText(message);
      // This layout fixes the text area's width, which the button centring reads.
      messageTextArea.layout();

      // This is a bit of a cheat.  Center the buttons since we need to allow room for the customComponent
      buttonPanel.setLocation((messageTextArea.getWidth() - buttonPanel.getWidth()) / 2, 5).setSize(buttonPanel.getWidth() + 20, buttonPanel.getHeight() + 10);

      // Items stack in increasing y: the button panel at 5, then the custom component if any, then
      // the message. Offsets use the panel height after its 10 pixels of padding.
      if (customComponent != null) {
         customComponent.setLocation(0, buttonPanel.getHeight() + 10);
         messageTextArea.setLocation(0, customComponent.getY() + customComponent.getHeight() + 10);
      } else {
         messageTextArea.setLocation(0, buttonPanel.getHeight() + 10);
      }

      buttonPanel.revalidate();
      okYesButton.requestFocus();
      // pack sizes the window to its children before centre() places it.
      pack();
      layout();
      setBorder(5, 5, 5, 5);
      centre();
   }

   public void setMessageBoxListener(final MessageBoxListener listener) {
      this.listener = listener;
   }

   /** No buttons to be shown.  Style for custom components. */
   public static final int EMPTY_DIALOG = 5;

   /** Show "OK" button only. */
   public static final int OK_DIALOG = 0;

   /** Show cancel button only. */
   public static final int CANCEL_DIALOG = 1;

   /** Show "OK" and "Cancel" button. */
   public static final int OK_CANCEL_DIALOG = 2;

   /** Show "Yes" and "No" button, no cancel option. */
   public static final int YES_NO_DIALOG = 3;

   /** Show "Yes", "No", and "Cancel" buttons. */
   public static final int YES_NO_CANCEL_DIALOG = 4;
}
