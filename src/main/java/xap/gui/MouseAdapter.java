package xap.gui;

/**
 * Empty implementation of <code>MouseListener</code> and <code>ExtraMouseListener</code>.
 *
 */
public class MouseAdapter implements MouseListener, ExtraMouseListener {

   /**
    * Invoked when the left mouse button is clicked.  Click count provides the number of consecutive clicks.  For a double left click clickCount == 2.
    *
    * @param src the source component
    * @param x the x coordinate of the mouse
    * @param y the y coordinate of the mouse
    * @param clickCount the number of consecutive clicks
    * @return true to stop further propagation of the event
    */
   public boolean leftButtonClicked(Component src, int x, int y, int clickCount) {
      // Every handler here returns false, so an adapter never consumes an event and later
      // listeners still receive it. Subclasses override only what they need, as the ListBox
      // handler does for left-button events.
      return false;
   }

   /**
    * Invoked when the left mouse button was clicked and held down.
    *
    * @param src the source component
    * @param x the x coordinate of the mouse
    * @param y the y coordinate of the mouse
    * @return true to stop further propagation of the event
    */
   public boolean leftButtonDown(Component src, int x, int y) {
      // A separate callback from leftButtonClicked; overriding one leaves the other a no-op.
      return false;
   }

   /**
    * Invoked when the left mouse button has been released.
    *
    * @param src the source component
    * @param x the x coordinate of the mouse
    * @param y the y coordinate of the mouse
    * @return true to stop further propagation of the event
    */
   public boolean leftButtonUp(Component src, int x, int y) {
      return false;
   }

   /**
    * Invoked when the mouse cursor enters the component.  Enter and exit events indicate when the cursor intersects with the bounding area of the component.
    *
    * @param src the source component
    * @param x the x coordinate of the mouse relative to the component
    * @param y the y coordinate of the mouse relative to the component
    * @param buttonFlags buttons currently depressed
    * @return true to stop further propagation of the event
    */
   public boolean mouseEntered(Component src, int x, int y, int buttonFlags) {
      return false;
   }

   /**
    * Invoked when the mouse cursor exits from the bounding area of the component.
    *
    * @param src the source component
    * @param x the x coordinate of the mouse relative to the component
    * @param y the y coordinate of the mouse relative to the component
    * @param buttonFlags buttons currently depressed
    * @return true to stop further propagation of the event
    */
   public boolean mouseExited(Component src, int x, int y, int buttonFlags) {
      return false;
   }

   /**
    * Invoked when the mouse is moved.
    *
    * @param src the source component
    * @param x the x coordinate of the mouse relative to the component
    * @param y the y coordinate of the mouse relative to the component
    * @param buttonFlags buttons currently depressed
    * @return true to stop further propagation of the event
    */
   public boolean mouseMoved(Component src, int x, int y, int buttonFlags) {
      return false;
   }

   /**
    * Invoked when the mouse wheel is scrolled.
    *
    * @param src the source component
    * @param x the x coordinate of the mouse relative to the component
    * @param y the y coordinate of the mouse relative to the component
    * @param dz change in scroll
    * @return true to stop further propagation of the event
    */
   public boolean mouseWheelScrolled(Component src, int x, int y, int dz) {
      return false;
   }

   /**
    * Invoked when the right mouse button is clicked.  Click count provides the number of consecutive clicks.  For a double right click clickCount == 2.
    *
    * @param src the source component
    * @param x the x coordinate of the mouse
    * @param y the y coordinate of the mouse
    * @param clickCount the number of consecutive clicks
    * @return true to stop further propagation of the event
    */
   public boolean rightButtonClicked(Component src, int x, int y, int clickCount) {
      // The right-button callbacks mirror the left ones and are likewise no-ops.
      return false;
   }

   /**
    * Invoked when the right mouse button was clicked and held down.
    *
    * @param src the source component
    * @param x the x coordinate of the mouse
    * @param y the y coordinate of the mouse
    * @return true to stop further propagation of the event
    */
   public boolean rightButtonDown(Component src, int x, int y) {
      return false;
   }

   /**
    * Invoked when the right mouse button has been released.
    *
    * @param src the source component
    * @param x the x coordinate of the mouse
    * @param y the y coordinate of the mouse
    * @return true to stop further propagation of the event
    */
   public boolean rightButtonUp(Component src, int x, int y) {
      return false;
   }
}
