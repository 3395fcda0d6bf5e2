package xap.gui;

/**
 * Listener for basic mouse messages.
 *
 */
public interface MouseListener {

   /**
    * Invoked when the left mouse button is clicked.  Click count provides the number of consecutive clicks.  For a double left click clickCount == 2.
    *
    * @param src the source component
    * @param x the x coordinate of the mouse
    * @param y the y coordinate of the mouse
    * @param clickCount the number of consecutive clicks
    * @return true to stop further propagation of the event
    */
   public boolean leftButtonClicked(Component src, int x, int y, int clickCount);

   /**
    * Invoked when the left mouse button was clicked and held down.
    *
    * @param src the source component
    * @param x the x coordinate of the mouse
    * @param y the y coordinate of the mouse
    * @return true to stop further propagation of the event
    */
   public boolean leftButtonDown(Component src, int x, int y);

   /**
    * Invoked when the left mouse button has been released.
    *
    * @param src the source component
    * @param x the x coordinate of the mouse
    * @param y the y coordinate of the mouse
    * @return true to stop further propagation of the event
    */
   public boolean leftButtonUp(Component src, int x, int y);

   /**
    * Invoked when the mouse cursor enters the component.  Enter and exit events indicate when the cursor intersects with the bounding area of the component.
    *
    * @param src the source component
    * @param x the x coordinate of the mouse relative to the component
    * @param y the y coordinate of the mouse relative to the component
    * @param buttonFlags buttons currently depressed
    * @return true to stop further propagation of the event
    */
   public boolean mouseEntered(Component src, int x, int y, int buttonFlags);

   /**
    * Invoked when the mouse cursor exits from the bounding area of the component.
    *
    * @param src the source component
    * @param x the x coordinate of the mouse relative to the component
    * @param y the y coordinate of the mouse relative to the component
    * @param buttonFlags buttons currently depressed
    * @return true to stop further propagation of the event
    */
   public boolean mouseExited(Component src, int x, int y, int buttonFlags);

   /**
    * Invoked when the mouse is moved.
    *
    * @param src the source component
    * @param x the x coordinate of the mouse relative to the component
    * @param y the y coordinate of the mouse relative to the component
    * @param buttonFlags buttons currently depressed
    * @return true to stop further propagation of the event
    */
   public boolean mouseMoved(Component src, int x, int y, int buttonFlags);
}
