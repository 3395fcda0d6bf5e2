package xap.gui;

import com.shavenpuppy.jglib.opengl.GLFont;
import com.shavenpuppy.jglib.opengl.GLRenderable;

import java.util.ArrayList;
import java.util.Iterator;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.Color;
import org.lwjgl.util.Dimension;
import org.lwjgl.util.Point;
import org.lwjgl.util.Rectangle;

import xap.Game;

/**
* An item in the GUI
*/
public abstract class Component implements GLRenderable {

    /** Screen bounds */
    static Rectangle screenBounds;

    /** Temporary rectangles. Careful with this one, method re-entrancy may cause problems */
    private final static Rectangle tempBounds0 = new Rectangle ();

    /** Current dialog */
    private Dialog dialog;

    /** Parent */
    public Component parent;

    /** Position */
    protected final Point location = new Point ();

    /** Size */
    protected final Dimension size = new Dimension ();

    /** Screen location */
    protected final Point screenLocation = new Point ();

    /** Clip */
    private final Rectangle clip = new Rectangle ();

    /** This component's name */
    private String name;

    /** Clip flag */
    private boolean clipped = true;

    /** Enabled flag */
    private boolean enabled = true;

    /** Visible flag */
    private boolean visible = true;

    /** Draggable */
    private boolean draggable = false;

    /** Can be focused */
    boolean canFocus = true;

    /** Is being dragged */
    private boolean dragging;

    /** Drag captured? */
    private boolean dragCaptured;

    /** Children */
    protected ArrayList children;

    /** Dependent components */
    protected ArrayList dependents;

    /** Keyboard listeners */
    private ArrayList keyboardListeners;

    /** Mouse listeners */
    private ArrayList mouseListeners;

    /** Extra mouse listeners */
    private ArrayList extraMouseListeners;

    /** Captured mouse listeners */
    private ArrayList capturedMouseListeners;

    /** Drag listeners */
    private ArrayList dragListeners;

    /** Selection listeners */
    private ArrayList selectionListeners;

    /** Focus listeners */
    private ArrayList focusListeners;

    /** Changed */
    private boolean changed = true;

    /** Valid */
    private boolean valid;

    /** Last click time */
    private float lastClickTime;

    /** Click count */
    private int clickCount;

    /** Delegate mouse and focus handling */
    private Component delegate;

    /** Delegate keyboard handling */
    Component keyboardDelegate;

    /** Mouse pointer */
    private MousePointer mousePointer;

    /** Button down flags: bit 1 is the left button, bit 2 the right button */
    private int buttonDownFlags;

    /** Selected */
    boolean selectDown;

    /** Drag count */
    private int dragCount;

    /** Last key pressed */
    private int lastKeyDown = -1;

    /** Mouse is over this object */
    private boolean mouseInside;

    /** Mouse position when button pressed, used for tracking drags */
    private int mouseDownX, mouseDownY;

    /** Has the focus */
    boolean hasFocus;

    /** Foreground and background colours */
    private Color foregroundColor, backgroundColor;

    /** Fonts */
    private GLFont font;

    /** Border widths: x represents left, y represents bottom, width represents right, height
    * represents top */
    protected final Rectangle border = new Rectangle ();

    /**
    * Adds a child
    */
    public final void addChild (Component component) {
        if (children == null) {
            children = new ArrayList (1);
        }

        // A component moved from another parent is first detached from there, so each component
        // has at most one parent. Adding a component twice to the same parent does nothing.
        if (!children.contains (component)) {
            if (component.parent != null) {
                component.parent.removeChild (component);
            }
            if (component.parent != null) {
                component.parent.removeDependent (component);
            }
            children.add (component);
            component.parent = this;
            // findDialog starts at this component's parent, so if this is a Dialog, the child's
            // stored dialog is the dialog above it. getDialog only reads the stored value on a
            // root.
            component.dialog = findDialog ();
            invalidate ();
        }
    }

    /**
    * Adds a dependent. Dependents are not transformed.
    */
    public final void addDependent (Component component) {
        if (dependents == null) {
            dependents = new ArrayList (1);
        }

        if (!dependents.contains (component)) {
            if (component.parent != null) {
                component.parent.removeChild (component);
            }
            if (component.parent != null) {
                component.parent.removeDependent (component);
            }
            dependents.add (component);
            component.parent = this;
            component.dialog = findDialog ();
            invalidate ();
        }
    }

    /**
    * Removes a child
    */
    protected final void removeChild (Component component) {
        if (children == null) {
            return;
        }

        if (children.contains (component)) {
            children.remove (component);
            component.parent = null;
            invalidate ();
        }
    }

    /**
    * Removes a dependent
    */
    protected final void removeDependent (Component component) {
        if (dependents == null) {
            return;
        }

        if (dependents.contains (component)) {
            dependents.remove (component);
            component.parent = null;
            invalidate ();
        }
    }

    /**
    * Adds the screen location of me and my parents
    */
    protected final void addScreenLocation (Point l) {
        // The screen location is the sum of the locations up to the root. For example, a root at
        // (100,50) with a child at (10,20) gives (110,70).
        l.translate (location.getX (), location.getY ());
        if (parent != null) {
            parent.addScreenLocation (l);
        }
    }

    /**
    * Obtains the dialog that we are inside, if any
    */
    public Dialog getDialog () {
        // Only the root's stored dialog is used; every other component defers to its parent.
        if (parent != null) {
            return parent.getDialog ();
        }
        return dialog;
    }

    /**
    * Captured event
    */
    private final void capturedMouseEntered (int x, int y) {
        if (Interface.DEBUG) {
            System.out.println (this + " capturedMouseEntered " + x + "," + y);
        }

        if (capturedMouseListeners != null) {
            Iterator i = capturedMouseListeners.iterator ();
            while (i.hasNext ()) {
                if (((CapturedMouseListener) i.next ()).capturedMouseEntered (this, x, y, buttonDownFlags)) {
                    return;
                }
            }
        }

        // The left button is still held and the pointer has come back over the captured component,
        // so the pressed state is restored.
        if (isCaptured () && !selectDown && (buttonDownFlags & 1) != 0) {
            selectDown ();
        }
    }

    /**
    * Captured event
    */
    private final void capturedMouseExited (int x, int y) {
        if (Interface.DEBUG) {
            System.out.println (this + " capturedMouseExited " + x + "," + y);
        }

        if (capturedMouseListeners != null) {
            Iterator i = capturedMouseListeners.iterator ();
            while (i.hasNext ()) {
                if (((CapturedMouseListener) i.next ()).capturedMouseExited (this, x, y, buttonDownFlags)) {
                    return;
                }
            }
        }

        // Leaving the captured component with the left button held releases the press, so a later
        // release elsewhere does not count as a selection.
        if (isCaptured () && selectDown && (buttonDownFlags & 1) != 0) {
            selectUp ();
        }
    }

    /**
    * Captured event
    */
    private final void capturedMouseMoved (int x, int y) {
        if (Interface.DEBUG) {
            System.out.println (this + " capturedMouseMoved " + x + "," + y);
        }

        if (capturedMouseListeners != null) {
            Iterator i = capturedMouseListeners.iterator ();
            while (i.hasNext ()) {
                if (((CapturedMouseListener) i.next ()).capturedMouseMoved (this, x, y, buttonDownFlags)) {
                    return;
                }
            }
        }

        // A drag begins on the third captured move after a press, because each button press resets
        // dragCount to 0. This counts events, not distance. If a drag listener consumes dragBegin,
        // dragging stays false and dragBegin is tried again on the next move.
        if (isCaptured () && draggable) {
            dragCount++;
            if (dragCount >= 3) {
                dragBegin (x, y);
            }
        }
    }

    /**
    * Centres us
    */
    public Component centre () {
        if (parent == null) {
            return this;
        }
        // The new location is relative to the parent. For example, with a parent width of 200, our
        // width of 100 and a left border of 2, x is 50 - 2 = 48.
        setLocation (
            ( (parent.getWidth () - getWidth ()) / 2) - border.getX (),
            ( (parent.getHeight () - getHeight ()) / 2) - border.getY ()
        );

        return this;
    }

    /**
    * Contains a point?
    * @param p the point, in screen coordinates
    */
    public final boolean contains (Point p) {
        // p must be in screen coordinates. This call overwrites the shared screenLocation field.
        getScreenLocation (screenLocation);
        if (p.getX () >= screenLocation.getX () - border.getX ()
        && p.getX () < screenLocation.getX () - border.getX () + getWidth ()
        && p.getY () >= screenLocation.getY () - border.getY ()
        && p.getY () < screenLocation.getY () - border.getY () + getHeight ()
        ) {
            return true;
        }
        return false;
    }

    /**
    * Tweaks layout
    */
    public void doLayout () {}

    /**
    * Called when validating this component. Overriden sub-classes may return true,
    * for example if the component has changed in some way or some other event has
    * occurred that means it needs repainting.
    */
    protected boolean doTick () {
        return false;
    }

    /**
    * Dragging??
    * @param x x position relative to us
    * @param y y position relative to us
    */
    private final void dragBegin (int x, int y) {
        if (Interface.DEBUG) {
            System.out.println (this + " dragBegin " + x + "," + y);
        }

        if (dragListeners != null) {
            Iterator i = dragListeners.iterator ();
            while (i.hasNext ()) {
                if (((DragListener) i.next ()).dragBegin (this, x, y, buttonDownFlags)) {
                    return;
                }
            }
        }
        dragging = true;
    }

    /**
    * Dragdrop??
    * @param x x position relative to me
    * @param y y position relative to me
    * @param source component being dropped onto us
    */
    private final void dragDrop (int x, int y, Component source) {
        if (Interface.DEBUG) {
            System.out.println (this + " dragDrop " + x + "," + y + " from " + source);
        }

        if (dragListeners != null) {
            Iterator i = dragListeners.iterator ();
            while (i.hasNext ()) {
                if (((DragListener) i.next ()).dragDrop (this, x, y, source, buttonDownFlags)) {
                    return;
                }
            }
        }
    }

    /**
    * Drag end?
    */
    private final void dragEnd () {
        if (Interface.DEBUG) {
            System.out.println (this + " dragEnd");
        }

        // dragging is cleared before the listeners run, and selectUp runs first, so the release
        // that ends the drag is not also reported as a selection.
        dragging = false;

        if (isDragCaptured () && selectDown) {
            selectUp ();
        }

        if (dragListeners != null) {
            Iterator i = dragListeners.iterator ();
            while (i.hasNext ()) {
                if (((DragListener) i.next ()).dragEnd (this, buttonDownFlags)) {
                    return;
                }
            }
        }
    }

    /**
    * Drag under mouse
    * @param x x position relative to me
    * @param y y position relative to me
    * @param source component being dragged over us
    */
    private final void dragEnter (int x, int y, Component source) {
        if (Interface.DEBUG) {
            System.out.println (this + " dragEnter " + x + "," + y + " from " + source);
        }

        if (dragListeners != null) {
            Iterator i = dragListeners.iterator ();
            while (i.hasNext ()) {
                if (((DragListener) i.next ()).dragEnter (this, x, y, source, buttonDownFlags)) {
                    return;
                }
            }
        }
    }

    /**
    * Drag exited mouse
    * @param x x position relative to me
    * @param y y position relative to me
    * @param source component being dragged
    */
    private final void dragLeave (int x, int y, Component source) {
        if (Interface.DEBUG) {
            System.out.println (this + " dragLeave " + x + "," + y + " from " + source);
        }

        if (dragListeners != null) {
            Iterator i = dragListeners.iterator ();
            while (i.hasNext ()) {
                if (((DragListener) i.next ()).dragLeave (this, x, y, source, buttonDownFlags)) {
                    return;
                }
            }
        }
    }

    /**
    * Drag over
    * @param x x position relative to me
    * @param y y position relative to me
    * @param source component being dragged
    */
    private final void dragWithin (int x, int y, Component source) {
        if (Interface.DEBUG) {
            System.out.println (this + " dragWithin " + x + "," + y + " from " + source);
        }

        if (dragListeners != null) {
            Iterator i = dragListeners.iterator ();
            while (i.hasNext ()) {
                if (((DragListener) i.next ()).dragWithin (this, x, y, source, buttonDownFlags)) {
                    return;
                }
            }
        }
    }

    /**
    * Finds the dialog that we are in
    */
    private Dialog findDialog () {
        if (parent != null) {
            if (parent instanceof Dialog) {
                return (Dialog) parent;
            }
            return parent.findDialog ();
        }
        return null;
    }

    /**
    * Gains the current focus
    */
    final void gainFocus () {
        if (Interface.DEBUG) {
            System.out.println (this + " gainFocus");
        }
        if (focusListeners != null) {
            Iterator i = focusListeners.iterator ();
            while (i.hasNext ()) {
                if (((FocusListener) i.next ()).gainFocus (this)) {
                    return;
                }
            }
        }
    }

    /**
    * Gets the background colour
    * @return the colour
    */
    public Color getBackgroundColor () {
        return backgroundColor;
    }

    /**
    * Gets the border offset
    * @param ret if non-null, the Rectangle to return the border in. Else a new
    * Rectangle will be created.
    */
    public Rectangle getBorder (Rectangle ret) {
        if (ret == null) {
            ret = new Rectangle ();
        }
        ret.setBounds (border);
        return ret;
    }

    /**
    * Gets our border-inclusive bounds
    */
    public final Rectangle getBounds (Rectangle ret) {
        if (ret == null) {
            ret = new Rectangle ();
        }
        ret.setLocation (location.getX () - border.getX (), location.getY () - border.getY ());
        ret.setSize (getWidth (), getHeight ());
        return ret;
    }

    /**
    * Obtains the component that it is currently under the mouse cursor (if any)
    */
    public final Component getComponentUnderMouse (Point mousePosition) {
        if (visible && contains (mousePosition)) {
            Component objectUnderMouse = null;
            if (children != null) {
                // Children are searched from last to first because later children render on top.
                // An invisible component hides its whole subtree from the mouse.
                for (int i = children.size (); --i >= 0;) {
                    objectUnderMouse = ( (Component) children.get (i)).getComponentUnderMouse (mousePosition);
                    if (objectUnderMouse != null) {
                        return objectUnderMouse;
                    }
                }
            }
            // The delegate is returned rather than this component, so the delegate receives mouse
            // and focus handling.
            return getDelegate ();
        }
        return null;
    }

    /**
    * Obtain delegate
    */
    protected final Component getDelegate () {
        if (delegate == null) {
            return this;
        }
        // Delegates are followed recursively to the end of the chain; a delegate cycle would
        // overflow the stack.
        return delegate.getDelegate ();
    }

    /**
    * Obtains the current font
    */
    public GLFont getFont () {
        if (font == null) {
            return Interface.getDefaultFont ();
        }
        return font;
    }

    /**
    * Gets the foreground colour
    * @return the colour
    */
    public Color getForegroundColor () {
        return foregroundColor;
    }

    /**
    * Gets our height. Includes our border!
    */
    public final int getHeight () {
        return size.getHeight () + border.getY () + border.getHeight ();
    }

    /**
    * Translates a screen location to a local location
    * @return the adjusted location
    */
    public final Point getLocalLocation (int x, int y, Point l) {
        if (l == null) {
            l = new Point (x, y);
        } else {
            l.setLocation (x, y);
        }
        removeScreenLocation (l);
        return l;
    }

    /**
    * Gets our location
    */
    public final Point getLocation (Point l) {
        if (l == null) {
            l = new Point (location);
        } else {
            l.setLocation (location);
        }
        return l;
    }

    /**
    * Gets the mouse pointer, if set. If no mouse pointer has been set for this
    * component we will recursively request it from our parent.
    */
    public final MousePointer getMousePointer () {
        if (mousePointer == null) {
            if (parent == null) {
                return null;
            } else {
                return parent.getMousePointer ();
            }
        } else {
            return mousePointer;
        }
    }

    /**
    * Obtains our parent
    */
    public final Component getParent () {
        return parent;
    }

    /**
    * Gets our screen position
    */
    public final Point getScreenLocation (Point l) {
        if (l == null) {
            l = new Point (location);
        } else {
            l.setLocation (location);
        }
        if (parent != null) {
            parent.addScreenLocation (l);
        }
        return l;
    }

    /**
    * Gets our size
    */
    public final Dimension getSize (Dimension s) {
        if (s == null) {
            s = new Dimension (size);
        } else {
            s.setSize (size);
        }
        return s;
    }

    /**
    * Gets our width. Includes our border!
    */
    public final int getWidth () {
        // For example, a size of 94 with a left border of 2 and a right border of 4 gives a width
        // of 100.
        return size.getWidth () + border.getX () + border.getWidth ();
    }

    /**
    * Get our X
    */
    public final int getX () {
        return location.getX ();
    }

    /**
    * Get our y
    */
    public final int getY () {
        return location.getY ();
    }

    /**
    * @return true if we have the focus
    */
    public boolean hasFocus () {
        return hasFocus;
    }

    /**
    * Invalidates us
    */
    public final Component invalidate () {
        // markParentInvalid marks only ancestors, while markChildrenInvalid marks this component
        // and all its descendants.
        markParentInvalid ();
        markChildrenInvalid ();

        return this;
    }

    /**
    * Validate and layout from here
    */
    public final Component revalidate () {
        invalidate ();
        layout ();
        return this;
    }

    /**
    * Is captured?
    */
    public boolean isCaptured () {
        if (Interface.capture == this) {
            return true;
        }
        return false;
    }

    /**
    * Is changed?
    */
    public final boolean isChanged () {
        return changed;
    }

    /**
    * @return true if we are clipped
    */
    public final boolean isClipped () {
        return clipped;
    }

    /**
    * Is captured?
    */
    public boolean isDragCaptured () {
        return dragCaptured;
    }

    /**
    * Draggable??
    */
    public boolean isDraggable () {
        return draggable;
    }

    /**
    * Is being dragged??
    */
    protected boolean isDragging () {
        return dragging;
    }

    /**
    * Is enabled?
    */
    public final boolean isEnabled () {
        return enabled;
    }

    /**
    * Is the mouse inside us?
    */
    public boolean isMouseInside () {
        return mouseInside;
    }

    /**
    * Is down?
    */
    public boolean isSelectDown () {
        return selectDown;
    }

    /**
    * Is visible?
    */
    public final boolean isVisible () {
        return visible;
    }

    /**
    * @return true if the part of the GUI we are in is showing
    */
    public final boolean isShowing () {
        if (!isVisible ()) {
            return false;
        }
        Dialog d = getDialog ();
        if (d == null) {
            return false;
        }
        return d.isVisible ();
    }

    /**
    * Key down
    */
    final void keyDown (int key) {
        if (!isEnabled ()) {
            return;
        }

        if (Interface.DEBUG) {
            System.out.println (this + " keyDown " + key);
        }

        if (keyboardListeners != null) {
            Iterator i = keyboardListeners.iterator ();
            while (i.hasNext ()) {
                if (((KeyboardListener) i.next ()).keyDown (this, key)) {
                    return;
                }
            }
        }

        if (key == Keyboard.KEY_SPACE && hasFocus ()) {
            selectDown ();
        }

        // keyUp completes a selection only if space was also the last key pressed down here, so a
        // space pressed elsewhere and released here does nothing. keyTyped fires once for every
        // keyDown that gets this far.
        lastKeyDown = key;
        keyTyped (key);
    }

    /**
    * Key pressed
    */
    private final void keyTyped (int key) {
        if (Interface.DEBUG) {
            System.out.println (this + " keyTyped " + key);
        }

        if (keyboardListeners != null) {
            Iterator i = keyboardListeners.iterator ();
            while (i.hasNext ()) {
                if (((KeyboardListener) i.next ()).keyTyped (this, key)) {
                    return;
                }
            }
        }
    }

    /**
    * Key up
    */
    final void keyUp (int key) {
        // Unlike keyDown, this runs even when the component is disabled.
        if (Interface.DEBUG) {
            System.out.println (this + " keyUp " + key);
        }

        if (keyboardListeners != null) {
            Iterator i = keyboardListeners.iterator ();
            while (i.hasNext ()) {
                if (((KeyboardListener) i.next ()).keyUp (this, key)) {
                    return;
                }
            }
        }

        if (key == Keyboard.KEY_SPACE && hasFocus () && lastKeyDown == Keyboard.KEY_SPACE && selectDown) {
            selectUp ();
            selected ();
        }
        // lastKeyDown is reset on every key release that no listener consumes.
        lastKeyDown = -1;
    }

    /**
    * Tweaks layout
    */
    public final Component layout () {
        // An invisible component is not laid out, and its valid flag stays false until it is shown
        // and laid out.
        if (!visible) {
            return this;
        }
        // doLayout can call setters that invalidate this component again. valid is set to true
        // before doLayout, so any such change forces another pass. A doLayout that changes
        // something on every call never ends this loop.
        do {
            if (children != null) {
                for (int i = 0, n = children.size (); i < n; i++) {
                    ( (Component) children.get (i)).layout ();
                }
            }
            if (!valid) {
                valid = true;
                doLayout ();
            }
        } while (!valid);

        return this;
    }

    /**
    * Handles a left button clicked!
    */
    private final void leftButtonClicked (int x, int y) {
        if (Interface.DEBUG) {
            System.out.println (this + " leftButtonClicked " + x + "," + y);
        }

        float currentTime = Interface.getTime ();
        // Clicks closer together than the double-click time raise clickCount. For example, with a
        // double-click time of 0.5, clicks at 1.0, 1.3 and 1.7 give counts 1, 2 and 3, and a click
        // at 2.5 resets the count to 1. The left and right buttons share lastClickTime and
        // clickCount.
        if (currentTime - lastClickTime < Interface.getDoubleClickTime ()) {
            clickCount++;
        } else {
            clickCount = 1;
        }

        lastClickTime = currentTime;

        if (mouseListeners != null) {
            Iterator i = mouseListeners.iterator ();
            while (i.hasNext ()) {
                if (((MouseListener) i.next ()).leftButtonClicked (this, x, y, clickCount)) {
                    return;
                }
            }
        }
    }

    /**
    * Handles a right button clicked!
    */
    private final void rightButtonClicked (int x, int y) {
        if (Interface.DEBUG) {
            System.out.println (this + " rightButtonClicked " + x + "," + y);
        }

        float currentTime = Interface.getTime ();
        if (currentTime - lastClickTime < Interface.getDoubleClickTime ()) {
            clickCount++;
        } else {
            clickCount = 1;
        }

        lastClickTime = currentTime;

        if (extraMouseListeners != null) {
            Iterator i = extraMouseListeners.iterator ();
            while (i.hasNext ()) {
                if (((ExtraMouseListener) i.next ()).rightButtonClicked (this, x, y, clickCount)) {
                    return;
                }
            }
        }
    }

    /**
    * Left mouse button down!
    */
    final void leftButtonDown (int x, int y) {
        if (!isEnabled ()) {
            return;
        }

        if (Interface.DEBUG) {
            System.out.println (this + " leftButtonDown " + x + "," + y);
        }

        // Every dispatcher works the same way: the first listener that returns true consumes the
        // event, and the default handling after the loop is skipped. Here that means no flags, no
        // selection and no capture.
        if (mouseListeners != null) {
            Iterator i = mouseListeners.iterator ();
            while (i.hasNext ()) {
                if (((MouseListener) i.next ()).leftButtonDown (this, x, y)) {
                    return;
                }
            }
        }

        // The press position is recorded and dragCount is reset so that drag detection starts
        // again from this press. selectDown requests the focus before the capture is taken.
        buttonDownFlags |= 1;
        dragCount = 0;
        mouseDownX = x;
        mouseDownY = y;

        selectDown ();
        Interface.setCapture (this);
    }

    /**
    * Scrolly wheel!
    */
    final void scrollyWheel (int x, int y, int dz) {
        if (!isEnabled ()) {
            return;
        }

        if (Interface.DEBUG) {
            System.out.println (this + " scrollyWheel " + x + "," + y + " : " + dz);
        }

        if (extraMouseListeners != null) {
            Iterator i = extraMouseListeners.iterator ();
            while (i.hasNext ()) {
                if  (((ExtraMouseListener) i.next ()).mouseWheelScrolled (this, x, y, dz)) {
                    return;
                }
            }
        }
    }

    /**
    * Right mouse button down!
    */
    final void rightButtonDown (int x, int y) {
        if (!isEnabled ()) {
            return;
        }

        if (Interface.DEBUG) {
            System.out.println (this + " rightButtonDown " + x + "," + y);
        }

        if (extraMouseListeners != null) {
            Iterator i = extraMouseListeners.iterator ();
            while (i.hasNext ()) {
                if  (((ExtraMouseListener) i.next ()).rightButtonDown (this, x, y)) {
                    return;
                }
            }
        }

        // Unlike the left button, a right press never starts a selection or requests the focus.
        buttonDownFlags |= 2;
        dragCount = 0;
        mouseDownX = x;
        mouseDownY = y;

        Interface.setCapture (this);
    }

    /**
    * Left mouse button up!
    */
    private final void leftButtonUp (int x, int y) {
        if (Interface.DEBUG) {
            System.out.println (this + " leftButtonUp " + x + "," + y);
        }

        if (mouseListeners != null) {
            Iterator i = mouseListeners.iterator ();
            while (i.hasNext ()) {
                if (((MouseListener) i.next ()).leftButtonUp (this, x, y)) {
                    return;
                }
            }
        }

        // Only this button's bit is cleared, so a button still held keeps its bit.
        buttonDownFlags &= ~1;
    }

    /**
    * Right mouse button up!
    */
    private final void rightButtonUp (int x, int y) {
        if (Interface.DEBUG) {
            System.out.println (this + " rightButtonUp " + x + "," + y);
        }

        if (extraMouseListeners != null) {
            Iterator i = extraMouseListeners.iterator ();
            while (i.hasNext ()) {
                if  (((ExtraMouseListener) i.next ()).rightButtonUp (this, x, y)) {
                    return;
                }
            }
        }

        buttonDownFlags &= ~2;
    }

    /**
    * Loses the current focus
    */
    final void loseFocus () {
        if (Interface.DEBUG) {
            System.out.println (this + " loseFocus");
        }
        if (focusListeners != null) {
            Iterator i = focusListeners.iterator ();
            while (i.hasNext ()) {
                if (((FocusListener) i.next ()).loseFocus (this)) {
                    return;
                }
            }
        }
        // Resetting lastKeyDown means a space released after the focus has moved does not select.
        // A listener that consumes loseFocus skips this reset.
        lastKeyDown = -1;
    }

    /**
    * Mouse enters!!
    */
    final void mouseEntered (int x, int y, int buttonFlags) {
        if (Interface.DEBUG) {
            System.out.println (this + " mouseEntered " + x + "," + y + "," + buttonFlags);
        }

        if (mouseListeners != null) {
            Iterator i = mouseListeners.iterator ();
            while (i.hasNext ()) {
                if (((MouseListener) i.next ()).mouseEntered (this, x, y, buttonFlags)) {
                    return;
                }
            }
        }

        mouseInside = true;
    }

    /**
    * Mouse exits!
    */
    final void mouseExited (int x, int y, int buttonFlags) {
        if (Interface.DEBUG) {
            System.out.println (this + " mouseExited " + x + "," + y + "," + buttonFlags);
        }

        if (mouseListeners != null) {
            Iterator i = mouseListeners.iterator ();
            while (i.hasNext ()) {
                if (((MouseListener) i.next ()).mouseExited (this, x, y, buttonFlags)) {
                    return;
                }
            }
        }

        mouseInside = false;
    }

    /**
    * Mouse moves!!
    */
    final void mouseMoved (int x, int y, int buttonFlags) {
        if (Interface.DEBUG) {
            System.out.println (this + " mouseMoved " + x + "," + y + "," + buttonFlags);
        }

        if (mouseListeners != null) {
            Iterator i = mouseListeners.iterator ();
            while (i.hasNext ()) {
                if (((MouseListener) i.next ()).mouseMoved (this, x, y, buttonFlags)) {
                    return;
                }
            }
        }
    }

    /**
    * Pack children
    */
    public Component pack () {
        if (children == null) {
            return this;
        }
        int n = children.size ();
        if (n == 0) {
            return this;
        }
        // r2 is reused for each child's border-inclusive bounds, and r accumulates their union.
        Rectangle r = new Rectangle ();
        Rectangle r2 = new Rectangle ();
        for (int i = 0; i < n; i++) {
            Component c = (Component) children.get (i);
            r.union (c.getBounds (r2), r);
        }

        setLocation (r.getX (), r.getY ());
        setSize (r.getWidth (), r.getHeight ());

        return this;
    }

    /**
    * Post-render any 3d stuff that may be needed
    */
    protected void postRender () {
    }

    /**
    * Pre-render any 3d stuff that may be needed
    */
    protected void preRender () {
    }

    /**
    * Processes a who-the-fuck-is-dragging-what event
    */
    private void processDrag () {
        if (Interface.DEBUG) {
            System.out.println (this + " processDrag");
        }

        // When drag-captured, this component receives dragWithin itself. Otherwise the old and new
        // targets get dragLeave and dragEnter when the object under the mouse changes, and the
        // current target gets dragWithin when it does not. The source is always this component.
        if (Interface.objectUnderMouse != Interface.lastObjectUnderMouse) {
            if (isDragCaptured ()) {
                getLocalLocation (Interface.lastMousePos.x, Interface.lastMousePos.y, Interface.local);

                dragWithin (Interface.local.getX (), Interface.local.getY (), this);

                setChanged (true);
            } else {
                if (Interface.lastObjectUnderMouse != null) {
                    Interface.lastObjectUnderMouse.getLocalLocation (Interface.lastMousePos.x, Interface.lastMousePos.y, Interface.local);

                    Interface.lastObjectUnderMouse.dragLeave (Interface.local.getX (), Interface.local.getY (), this);

                    Interface.lastObjectUnderMouse.setChanged (true);
                }

                if (Interface.objectUnderMouse != null) {
                    Interface.objectUnderMouse.getLocalLocation (Interface.lastMousePos.x, Interface.lastMousePos.y, Interface.local);

                    Interface.objectUnderMouse.dragEnter (Interface.local.getX (), Interface.local.getY (), this);

                    Interface.objectUnderMouse.setChanged (true);
                }
            }
        } else {
            if (isDragCaptured ()) {
                getLocalLocation (Interface.lastMousePos.x, Interface.lastMousePos.y, Interface.local);

                dragWithin (Interface.local.getX (), Interface.local.getY (), this);

                setChanged (true);
            } else {
                if (Interface.objectUnderMouse != null) {
                    Interface.objectUnderMouse.getLocalLocation (Interface.lastMousePos.x, Interface.lastMousePos.y, Interface.local);
                    Interface.objectUnderMouse.dragWithin (Interface.local.getX (), Interface.local.getY (), this);

                    Interface.objectUnderMouse.setChanged (true);
                }
            }
        }
    }

    /**
    * Processes a mouse event
    */
    final void processMouseEvent () {
        // A button held now, together with a press recorded by this component, means movement or
        // dragging. Anything else is treated as a release.
        if (Interface.lastMousePos.newButtonFlags != 0 && buttonDownFlags != 0) {
            if (dragging) {
                processDrag ();
            } else {
                processMouseMovement ();
            }
        } else {
            if (Interface.objectUnderMouse == this) {
                if (dragging) {
                    dragEnd ();
                }

                getLocalLocation (Interface.lastMousePos.x, Interface.lastMousePos.y, Interface.local);
                // A copy of the flags is kept because leftButtonUp and rightButtonUp clear bits in
                // buttonDownFlags before the click checks below.
                int oldButtonDownFlags = buttonDownFlags;

                if ( (oldButtonDownFlags & 1) != 0) {
                    leftButtonUp (Interface.local.getX (), Interface.local.getY ());
                }

                if ( (oldButtonDownFlags & 2) != 0) {
                    rightButtonUp (Interface.local.getX (), Interface.local.getY ());
                }

                // A click is reported only if this component still holds the capture, that is, the
                // press and the release both happened here.
                if (Interface.capture == this) {
                    if ( (oldButtonDownFlags & 1) != 0) {
                        leftButtonClicked (Interface.local.getX (), Interface.local.getY ());
                    }

                    if ( (oldButtonDownFlags & 2) != 0) {
                        rightButtonClicked (Interface.local.getX (), Interface.local.getY ());
                    }
                }

                // selected fires only if the press is still active. Moving off while held, or
                // ending a drag, has already released it.
                if (selectDown) {
                    selectUp ();
                    selected ();
                }

                buttonDownFlags = 0;

                setChanged (true);
            } else if (Interface.objectUnderMouse == null) {
                if (dragging) {
                    dragEnd ();
                    setChanged (true);
                }
            } else {
                // The release happened over a different component. That component receives the
                // drop and, if it holds the capture, the click events. Only the target's flags are
                // cleared here.
                Interface.objectUnderMouse.getLocalLocation (Interface.lastMousePos.x, Interface.lastMousePos.y, Interface.local);

                if (dragging) {
                    dragEnd ();

                    Interface.objectUnderMouse.dragDrop (Interface.local.getX (), Interface.local.getY (), this);
                    Interface.objectUnderMouse.setChanged (true);
                    setChanged (true);
                }

                if (Interface.capture == Interface.objectUnderMouse) {
                    if ( (buttonDownFlags & 1) != 0) {
                        Interface.objectUnderMouse.leftButtonClicked (Interface.local.getX (), Interface.local.getY ());
                    }

                    if ( (buttonDownFlags & 2) != 0) {
                        Interface.objectUnderMouse.rightButtonClicked (Interface.local.getX (), Interface.local.getY ());
                    }
                }

                if (Interface.objectUnderMouse.selectDown) {
                    Interface.objectUnderMouse.selectUp ();
                    Interface.objectUnderMouse.selected ();
                }

                Interface.objectUnderMouse.buttonDownFlags = 0;
            }
            // The capture is always released once all buttons are up, whichever component was
            // under the mouse.
            Interface.setCapture (null);
        }
    }

    /**
    * Process who-the-fuck-is-under-the-mouse
    */
    private void processMouseMovement () {
        if (Interface.DEBUG) {
            System.out.println (this + " processMouseMovement");
        }

        if (Interface.objectUnderMouse != Interface.lastObjectUnderMouse) {
            if (isDragCaptured ()) {
                getLocalLocation (Interface.lastMousePos.x, Interface.lastMousePos.y, Interface.local);

                // Forcing dragCount to 3 lets the following capturedMouseMoved start a drag at
                // once, from the original press point, when the pointer leaves a drag-captured
                // component.
                dragCount = 3;

                capturedMouseMoved (mouseDownX, mouseDownY);

                setChanged (true);
            } else {
                if (Interface.lastObjectUnderMouse == this) {
                    getLocalLocation (Interface.lastMousePos.x, Interface.lastMousePos.y, Interface.local);
                    // The new flags are stored on this component, the one processing the event,
                    // and are passed to exit and enter on whichever component is involved.
                    buttonDownFlags = Interface.lastMousePos.newButtonFlags;

                    mouseExited (Interface.local.getX (), Interface.local.getY (), buttonDownFlags);

                    capturedMouseExited (Interface.local.getX (), Interface.local.getY ());

                    setChanged (true);
                } else if (Interface.lastObjectUnderMouse != null) {
                    Interface.lastObjectUnderMouse.getLocalLocation (Interface.lastMousePos.x, Interface.lastMousePos.y, Interface.local);
                    buttonDownFlags = Interface.lastMousePos.newButtonFlags;

                    Interface.lastObjectUnderMouse.mouseExited (Interface.local.getX (), Interface.local.getY (), buttonDownFlags);

                    Interface.lastObjectUnderMouse.capturedMouseExited (Interface.local.getX (), Interface.local.getY ());

                    Interface.lastObjectUnderMouse.setChanged (true);
                }

                if (Interface.objectUnderMouse == this) {
                    getLocalLocation (Interface.lastMousePos.x, Interface.lastMousePos.y, Interface.local);
                    buttonDownFlags = Interface.lastMousePos.newButtonFlags;

                    mouseEntered (Interface.local.getX (), Interface.local.getY (), buttonDownFlags);

                    capturedMouseEntered (Interface.local.getX (), Interface.local.getY ());

                    setChanged (true);
                } else if (Interface.objectUnderMouse != null) {
                    Interface.objectUnderMouse.getLocalLocation (Interface.lastMousePos.x, Interface.lastMousePos.y, Interface.local);
                    buttonDownFlags = Interface.lastMousePos.newButtonFlags;

                    Interface.objectUnderMouse.mouseEntered (Interface.local.getX (), Interface.local.getY (), buttonDownFlags);

                    Interface.objectUnderMouse.capturedMouseEntered (Interface.local.getX (), Interface.local.getY ());

                    Interface.objectUnderMouse.setChanged (true);
                }
            }
        } else {
            if (Interface.objectUnderMouse != null) {
                Interface.objectUnderMouse.getLocalLocation (Interface.lastMousePos.x, Interface.lastMousePos.y, Interface.local);

                Interface.objectUnderMouse.mouseMoved (Interface.local.getX (), Interface.local.getY (), buttonDownFlags);

                Interface.objectUnderMouse.capturedMouseMoved (Interface.local.getX (), Interface.local.getY ());

                Interface.objectUnderMouse.setChanged (true);
                // Button changes since the last event become up or down calls on this component. A
                // bit set before and clear now is an up; the reverse is a down. For example, old
                // flags 1 and new flags 3 give a right button down.
                if (buttonDownFlags != Interface.lastMousePos.newButtonFlags) {
                    if ( (buttonDownFlags & 1) != 0 && (Interface.lastMousePos.newButtonFlags & 1) == 0) {
                        leftButtonUp (Interface.local.getX (), Interface.local.getY ());
                    } else if ( (buttonDownFlags & 1) == 0 && (Interface.lastMousePos.newButtonFlags & 1) != 0) {
                        leftButtonDown (Interface.local.getX (), Interface.local.getY ());
                    }

                    if ( (buttonDownFlags & 2) != 0 && (Interface.lastMousePos.newButtonFlags & 2) == 0) {
                        rightButtonUp (Interface.local.getX (), Interface.local.getY ());
                    } else if ( (buttonDownFlags & 2) == 0 && (Interface.lastMousePos.newButtonFlags & 2) != 0) {
                        rightButtonDown (Interface.local.getX (), Interface.local.getY ());
                    }
                }
                buttonDownFlags = Interface.lastMousePos.newButtonFlags;
            }
        }
    }

    /**
    * Removes the screen location of myself and my parents
    */
    private final void removeScreenLocation (Point l) {
        // This is the inverse of addScreenLocation and turns screen coordinates into local ones.
        l.translate ( -location.getX (), -location.getY ());
        if (parent != null) {
            parent.removeScreenLocation (l);
        }
    }

    /**
    * Renders this component, and all of its children.
    */
    public final void render () {
        // The changed flag is cleared even when the component is invisible and nothing is drawn.
        changed = false;

        if (!visible) {
            return;
        }

        // The pop in the outer finally balances this push even when a step below throws.
        GL11.glPushMatrix ();
        try {
            // The origin moves to the outer bottom-left corner, location minus border, so the
            // background covers the border too.
            GL11.glTranslatef (location.getX () - border.getX (), location.getY () - border.getY (), 0.0f);

            getScreenLocation (screenLocation);
            // The clip is in screen coordinates and includes the border. parent.clip was computed
            // earlier in this same frame, because a parent sets its clip before it renders its
            // children.
            clip.setBounds (screenLocation.getX () - border.getX (), screenLocation.getY () - border.getY (), getWidth (), getHeight ());

            if (parent != null) {
                clip.intersection (parent.clip, clip);
            } else {
                // A root component intersects with the static screenBounds, so screenBounds must
                // be set before any root renders.
                clip.intersection (screenBounds, clip);
            }

            // Nothing is drawn when clipping is on and the clip is empty. An unclipped component
            // is always drawn. Clip values are in an 800 by 600 space and are scaled to the real
            // display, multiplying before dividing so integer division loses less. For example, on
            // a display 1024 wide, a clip x of 400 becomes 400 * 1024 / 800 = 512.
            if (!clipped || clip.getWidth () > 0 && clip.getHeight () > 0) {
                // Turn on clipping if necessary
                int clipx = clip.getX () * Game.getWidth () / Game.WIDTH;
                int clipw = clip.getWidth () * Game.getWidth () / Game.WIDTH;
                int clipy = clip.getY () * Game.getHeight () / Game.HEIGHT;
                int cliph = clip.getHeight () * Game.getHeight () / Game.HEIGHT;

                if (clipped) {
                    GL11.glScissor (clipx, clipy, clipw, cliph);
                    GL11.glEnable (GL11.GL_SCISSOR_TEST);
                }

                // Render background
                preRender ();
                renderBackground ();

                // Push border
                boolean bordered = border.getX () != 0 || border.getY () != 0;
                // Only the left and bottom borders move the origin, so the extra matrix is pushed
                // only when one of them is non-zero. After it, children and renderSelf draw from
                // the inner corner, which puts the net offset from the parent's origin at exactly
                // location, the same value addScreenLocation sums.
                if (bordered) {
                    GL11.glPushMatrix ();

                    GL11.glTranslatef (border.getX (), border.getY (), 0.0f);
                }

                    try {
                        // Render our children
                        renderChildren ();

                        // Enable clipping if necessary
                        if (clipped) {
                            // The scissor box is set again because each clipped child sets its own
                            // box and then disables the scissor test when it finishes.
                            GL11.glScissor (clipx, clipy, clipw, cliph);
                            GL11.glEnable (GL11.GL_SCISSOR_TEST);
                        }

                        // Render ourselves
                        renderSelf ();
                    } finally {
                        // This pop balances only the border push; the outer push is popped in the
                        // outer finally.
                        if (bordered)
                            GL11.glPopMatrix ();
                    }

                // Stop clipping if necessary
                if (clipped) {
                    GL11.glDisable (GL11.GL_SCISSOR_TEST);
                }

                // The foreground is drawn after the border matrix is popped, so it uses outer
                // coordinates and runs after the scissor test has been disabled.
                renderForeground ();

                // This calls the function after we've rendered our children, allowing us to
                // reset 3D stuff
                postRender ();
            }
        } catch (Throwable t) {
            // Any failure while rendering hides the component so it is not retried every frame;
            // the outer finally still pops the matrix.
            t.printStackTrace (System.err);
            setVisible (false);
        } finally {
            GL11.glPopMatrix ();
        }
    }

    /**
    * Renders this component's background, if we have a non-null background colour set.
    */
    protected void renderBackground () {
        if (backgroundColor != null) {
            // The quad covers the full area including the border, starting from the outer corner
            // where render put the origin. Texturing is turned off so the flat colour is not mixed
            // with a bound texture. Blending stays enabled and texturing disabled afterwards.
            setGLColor (backgroundColor);
            GL11.glEnable (GL11.GL_BLEND);
            GL11.glBlendFunc (GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glDisable (GL11.GL_TEXTURE_2D);

            GL11.glBegin (GL11.GL_QUADS);
            GL11.glVertex2f (0, 0);
            GL11.glVertex2f (size.getWidth () + border.getX () + border.getWidth (), 0);
            GL11.glVertex2f (size.getWidth () + border.getX () + border.getWidth (), size.getHeight () + border.getY () + border.getHeight ());
            GL11.glVertex2f (0, size.getHeight () + border.getY () + border.getHeight ());
            GL11.glEnd ();
        }
    }

    /**
    * Renders our children
    */
    protected void renderChildren () {
        if (children == null) {
            return;
        }

        for (int i = 0, n = children.size (); i < n; i ++) {
            ( (Component) children.get (i)).render ();
        }
    }

    /**
    * Renders any extra stuff not drawn by the renderSelf function
    * or the renderChildren function.
    */
    protected void renderForeground () {
    }

    /**
    * Renders this component
    */
    protected void renderSelf () {
    }

    /**
    * Request focus
    */
    public void requestFocus () {
        Interface.setCurrentFocus (this);
        setChanged (true);
    }

    /**
    * Select down? (used for clicking
    */
    private final void selectDown () {
        // A disabled component never enters the pressed state, by either mouse or keyboard.
        if (!isEnabled ()) {
            return;
        }

        if (Interface.DEBUG) {
            System.out.println (this + " selectDown");
        }

        if (selectionListeners != null) {
            Iterator i = selectionListeners.iterator ();
            while (i.hasNext ()) {
                if (((SelectionListener) i.next ()).selectDown (this)) {
                    return;
                }
            }
        }

        // A press always requests the focus unless a selection listener consumes it first, in
        // which case selectDown also stays false.
        requestFocus ();

        selectDown = true;
    }

    /**
    * Has been selected
    */
    private final void selected () {
        if (Interface.DEBUG) {
            System.out.println (this + " selected");
        }

        if (selectionListeners != null) {
            Iterator i = selectionListeners.iterator ();
            while (i.hasNext ()) {
                if (((SelectionListener) i.next ()).selected (this)) {
                    return;
                }
            }
        }
        setChanged (true);
    }

    /**
    * Select up? (for clicking)
    */
    private final void selectUp () {
        if (Interface.DEBUG) {
            System.out.println (this + " selectUp");
        }

        if (selectionListeners != null) {
            Iterator i = selectionListeners.iterator ();
            while (i.hasNext ()) {
                if (((SelectionListener) i.next ()).selectUp (this)) {
                    return;
                }
            }
        }

        selectDown = false;
    }

    /**
    * Sets the background colour. This colour is rendered for this component
    * only.
    * @param color the background colour, or null if there should be no background
    * (default)
    */
    public final Component setBackgroundColor (Color color) {
        backgroundColor = color;
        setChanged (true);
        return this;
    }

    /**
    * Sets our border. The border x and y values represent the offset to the left and
    * bottom edges, respectively, of the bordered region. The width and height represent
    * the offset from the right and upper margins, respectively.
    * <p>
    * If a border is set, all children are always drawn relative to the bordered x,y position.
    * However, the size is smaller. @see getSize, @see getWidth, @see getHeight. To
    * get the bordered size, use @see getBounds.
    * @return this
    */
    public Component setBorder (int left, int bottom, int right, int top) {
        // Changing the border keeps size, the inner area, so getWidth and getHeight change by the
        // difference. Only repainting is requested; layout is not invalidated.
        if (left != border.getX () || bottom != border.getY () || right != border.getWidth () || top != border.getHeight ()) {
            setChanged (true);
            border.setBounds (left, bottom, right, top);
        }
        return this;
    }

    /**
    * Sets our border. @see setBorder (int,int,int,int)
    * @param newBorder the border. Remember that the X and Y are bottom-left!
    * @see setBorder
    * @return this
    */
    public Component setBorder (Rectangle newBorder) {
        return setBorder (newBorder.getX (), newBorder.getY (), newBorder.getWidth (), newBorder.getHeight ());
    }

    /**
    * Sets our bounds including border. Remember that the X and Y are bottom-left.
    * @param rx the x position
    * @param ry the y position
    * @param rwidth the width
    * @param rheight the height
    * @return this
    */
    public Component setBounds (int rx, int ry, int rwidth, int rheight) {
        // The arguments include the border. For example, with border (2,3,4,5),
        // setBounds(10,10,100,50) stores location (8,7) and size (94,42).
        rx -= border.getX ();
        ry -= border.getY ();
        rwidth -= border.getX () + border.getWidth ();
        rheight -= border.getY () + border.getHeight ();

        if (rx != location.getX () || ry != location.getY () || rwidth != size.getWidth () || rheight != size.getHeight ()) {
            location.setX (rx);
            location.setY (ry);

            size.setWidth (rwidth);
            size.setHeight (rheight);

            invalidate ();
        }
        return this;
    }

    /**
    * Sets our bounds including border
    * @param r the bounds rectangle. Remember that the X and Y are bottom-left.
    * @return this
    */
    public Component setBounds (Rectangle r) {
        return setBounds (r.getX (), r.getY (), r.getWidth (), r.getHeight ());
    }

    /**
    * Sets whether this object can take the focus
    */
    protected final void setCanFocus (boolean newCanFocus) {
        canFocus = newCanFocus;
        Interface.setFocusPathNeedsUpdating (true);
    }

    /**
    * Sets whether we need repainting
    */
    protected final void setChanged (boolean newChanged) {
        if (newChanged) {
            // Ancestors are marked only if this component was already marked changed before this
            // call. The descendant pass, which also sets our own flag, runs second.
            setParentChanged (true);
            setChildrenChanged (true);
        } else {
            changed = false;
        }
    }

    /**
    * Sets whether our children need repainting
    */
    private final void setChildrenChanged (boolean newChanged) {
        changed = newChanged;

        if (children == null) {
            return;
        }

        for (int i = 0, n = children.size (); i < n; i ++ ) {
            ( (Component) children.get (i)).setChildrenChanged (newChanged);
        }
    }

    /**
    * Invalidates our children
    */
    private final void markChildrenInvalid () {
        valid = false;

        if (children == null) {
            return;
        }

        for (int i = 0, n = children.size (); i < n; i ++) {
            ( (Component) children.get (i)).markChildrenInvalid ();
        }
    }

    /**
    * Sets whether we are clipped. Clipped components can't render outside their area.
    * Clipping should be turned off if you know what you're doing. The default is true.
    */
    public final void setClipped (boolean newClipped) {
        if (newClipped != clipped) {
            setChanged (true);
            clipped = newClipped;
        }
    }

    /**
    * Sets the component that handles keyboard events on our behalf.
    * @param delegate null for no delegate, else the delegate
    */
    public final void setKeyboardDelegate (Component delegate) {
        keyboardDelegate = delegate;
    }

    /**
    * Sets the component that handles focus events on our behalf
    * @param delegate null for no delegate, else the delegate
    */
    public final void setDelegate (Component delegate) {
        this.delegate = delegate;
    }

    /**
    * Sets whether we are under the drag
    */
    public void setDragCaptured (boolean dragCaptured) {
        this.dragCaptured = dragCaptured;
    }

    /**
    * Sets whether we are draggable.
    */
    public Component setDraggable (boolean newDraggable) {
        draggable = newDraggable;
        return this;
    }

    /**
    * Sets whether we are enabled. Disabled components can't receive events.
    */
    public Component setEnabled (boolean newEnabled) {
        if (enabled != newEnabled) {
            setChanged (true);
            enabled = newEnabled;
            // Enabled state, visibility and focusability decide which components can take the
            // focus, so the interface is told to rebuild its focus path.
            Interface.setFocusPathNeedsUpdating (true);
        }
        return this;
    }

    /**
    * Sets the font for this component
    */
    public Component setFont (GLFont newFont) {
        // This covers a change from null to a font and from a font to null. Setting null when the
        // font is already null does nothing. A font change invalidates layout, and a null font
        // falls back to the interface default in getFont.
        if (font == null && newFont != null || font != null && !font.equals (newFont)) {
            invalidate ();
            font = newFont;
        }
        return this;
    }

    /**
    * Sets the foreground colour. This colour is rendered for this component
    * only.
    * @param color the foreground colour
    */
    public final Component setForegroundColor (Color color) {
        foregroundColor = color;
        setChanged (true);
        return this;
    }

    /**
    * Sets our height. THis includes our borders
    * @return this
    */
    public final Component setHeight (int h) {
        h -= border.getHeight () + border.getY ();

        if (h != size.getHeight ()) {
            invalidate ();

            size.setHeight (h);
        }
        return this;
    }

    /**
    * Sets our location
    * @param x our x position
    * @param y our y position
    */
    public final Component setLocation (int x, int y) {
        if (x != location.getX () || y != location.getY ()) {
            invalidate ();

            location.setLocation (x, y);

            // Moving a component while a button is held reruns mouse processing, so hover and drag
            // state follow the component under the still pointer.
            if (buttonDownFlags != 0) {
                processMouseEvent ();
            }
        }
        return this;
    }

    /**
    * Sets the mouse pointer for this object.
    * @param pointer the mouse pointer
    */
    public final void setMousePointer (MousePointer pointer) {
        mousePointer = pointer;
    }

    /**
    * Sets whether our parent needs repainting
    */
    private final void setParentChanged (boolean newChanged) {
        if (changed && parent != null) {
            parent.changed = true;
            // The parent's flag is set before recursing, so the parent's own check passes and
            // marking climbs all the way to the root.
            parent.setParentChanged (true);
        }
    }

    /**
    * Invalidates our parent
    */
    private final void markParentInvalid () {
        if (parent != null) {
            parent.valid = false;
            parent.markParentInvalid ();
        }
    }

    /**
    * Sets our size
    * @param w our width
    * @param h our height
    * <p>THROWS RuntimeException if w or h is less than zero.
    */
    public final Component setSize (int w, int h) {
        // Negative sizes are rejected here before anything is changed.
        if (w < 0 || h < 0) {
            throw new RuntimeException ("Illegal size: " + w + ", " + h);
        }

        if (w != size.getWidth () || h != size.getHeight ()) {
            invalidate ();
            size.setSize (w, h);
        }
        return this;
    }

    /**
    * Shows whether we are visible or not
    */
    public Component setVisible (boolean newVisible) {
        if (newVisible != visible) {
            setChanged (true);
            visible = newVisible;
            Interface.setFocusPathNeedsUpdating (true);
        }
        return this;
    }

    /**
    * Sets our width. This includes our borders
    * @return this
    */
    public final Component setWidth (int w) {
        w -= border.getWidth () + border.getX ();
        if (w != size.getWidth ()) {
            invalidate ();
            size.setWidth (w);
        }
        return this;
    }

    /**
    * Sets our X location
    * @param x our x position
    */
    public final Component setX (int x) {
        if (x != location.getX ()) {
            invalidate ();
            location.setX (x);
        }
        return this;
    }

    /**
    * Sets our Y location
    * @param y our y position
    */
    public final Component setY (int y) {
        if (y != location.getY ()) {
            invalidate ();
            location.setY (y);
        }
        return this;
    }

    /**
    * Tweaks the state: allows us to do fancier stuff in between
    * rendering the descendants.
    * Also, overriddne classes should do most processing in this function!
    * @return true if we need repainting
    */
    public final boolean tick () {
        if (!visible) {
            return false;
        }

        boolean changed = false;
        try {
            // Layout runs first so doTick sees settled bounds. The result combines doTick, our own
            // changed flag and every child's tick.
            layout ();

            changed = doTick ();
            changed |= isChanged ();

            // Visibility is checked again because doTick may have hidden this component.
            if (visible && children != null) {
                for (int i = 0, n = children.size (); i < n; i ++) {
                    changed |= ( (Component) children.get (i)).tick ();
                }
            }
            return changed;
        } catch (Throwable t) {
            // Any failure hides the component, so later ticks return false at once.
            t.printStackTrace (System.err);
            setVisible (false);
        }
        return changed;
    }

    /**
    * @return a simple string with our location and size
    */
    public String toString () {
        return (name == null ? "Component" : name) + " [(" + location.getX () + ", " + location.getY () + "), " + size.getWidth () + "x" + size.getHeight () + ", visible=" + visible + " enabled=" + enabled + "]";
    }

    /**
    * Sets the GL ambient colour. If we're not active, the colour will be
    * faded considerably.
    * @param red the red value, 0 - 255
    * @param green the green value, 0 - 255
    * @param blue the blue value, 0 - 255
    * @param alpha the alpha, 0 - 255
    */
    public void setGLColor (int red, int green, int blue, int alpha) {
        // Precondition: the component must be inside a dialog. With assertions off, a missing
        // dialog causes a NullPointerException on isActive.
        assert getDialog () != null : "Null dialog";

        // An inactive dialog divides alpha by 4, for example 200 becomes 50. An int alpha from 0
        // to 255 stays within 0 to 63.
        GL11.glColor4ub ((byte) red, (byte) green, (byte) blue, getDialog ().isActive () ? (byte) alpha : (byte) (alpha >> 2));
    }

    /**
    * Sets the GL ambient colour. If we're not active, the colour will be
    * faded considerably
    * @param red the red value
    * @param green the green value
    * @param blue the blue value
    * @param alpha the alpha value
    */
    public void setGLColor (byte red, byte green, byte blue, byte alpha) {
        assert getDialog () != null : "Null dialog";

        // A byte alpha above 127 is negative, so the arithmetic shift keeps the sign, and the mask
        // restores the quarter value. For example, 200 is stored as -56, -56 >> 2 is -14, and -14
        // & 0x3f is 50.
        GL11.glColor4ub (red, green, blue, getDialog ().isActive () ? alpha : (byte) ((alpha >> 2 ) & 0x3f));
    }

    /**
    * Sets the GL ambient colour. If we're not active, the colour will be
    * faded considerably
    * @param c the colour
    */
    public void setGLColor (Color c) {
        assert c != null : "Null color";
        assert getDialog () != null : "Null dialog";

        // Color's alpha is read as 0 to 255 here, so the shift and mask give 0 to 63.
        GL11.glColor4ub (c.getRedByte (), c.getGreenByte (), c.getBlueByte (), getDialog ().isActive () ? (byte) c.getAlpha () : (byte) ( (c.getAlpha () >> 2) & 0x3f));
    }

    /**
    * Sets the GL ambient colour. If we're not active, the colour will be
    * faded considerably
    * @param red the red value
    * @param green the green value
    * @param blue the blue value
    * @param alpha the alpha value
    */
    public void setGLColor (float red, float green, float blue, float alpha) {
        assert getDialog () != null : "Null dialog";

        // An inactive dialog divides the float alpha by 4.
        GL11.glColor4f (red, green, blue, getDialog ().isActive () ? alpha : alpha / 4.0f);
    }

    // Listener stuff

    /**
    * Adds a keyboard listener
    */
    public void addKeyboardListener (KeyboardListener listener) {
        if (keyboardListeners == null) {
            keyboardListeners = new ArrayList (1);
        }

        // Listeners are iterated with ArrayList iterators, so adding or removing one from inside a
        // callback makes the next call to next() throw ConcurrentModificationException. The same
        // listener may be added more than once.
        keyboardListeners.add (0, listener); // always add to the front of the list
    }

    /**
    * Removes a keyboard listener
    */
    public void removeKeyboardListener (KeyboardListener listener) {
        if (keyboardListeners != null) {
            keyboardListeners.remove (listener);
        }
    }

    /**
    * Adds a mouse listener
    */
    public void addMouseListener (MouseListener listener) {
        if (mouseListeners == null) {
            mouseListeners = new ArrayList (1);
        }

        mouseListeners.add (0, listener); // always add to the front of the list
    }

    /**
    * Adds an extra mouse listener
    */
    public void addExtraMouseListener (ExtraMouseListener listener) {
        if (extraMouseListeners == null) {
            extraMouseListeners = new ArrayList (1);
        }

        extraMouseListeners.add (0, listener); // always add to the front of the list
    }

    /**
    * Removes a mouse listener
    */
    public void removeMouseListener (MouseListener listener) {
        if (mouseListeners != null) {
            mouseListeners.remove (listener);
        }
    }

    /**
    * Removes an extra mouse listener
    */
    public void removeExtraMouseListener (ExtraMouseListener listener) {
        if (extraMouseListeners != null) {
            extraMouseListeners.remove (listener);
        }
    }

    /**
    * Adds a drag listener
    */
    public void addDragListener (DragListener listener) {
        if (dragListeners == null) {
            dragListeners = new ArrayList (1);
        }

        dragListeners.add (0, listener); // always add to the front of the list
    }

    /**
    * Removes a drag listener
    */
    public void removeDragListener (DragListener listener) {
        if (dragListeners != null) {
            dragListeners.remove (listener);
        }
    }

    /**
    * Adds a selection listener
    */
    public void addSelectionListener (SelectionListener listener) {
        if (selectionListeners == null) {
            selectionListeners = new ArrayList (1);
        }

        // Selection listeners are appended, so they run in the order they were added, unlike every
        // other kind of listener, where the newest runs first.
        selectionListeners.add (listener);
    }

    /**
    * Removes a selection listener
    */
    public void removeSelectionListener (SelectionListener listener) {
        if (selectionListeners != null) {
            selectionListeners.remove (listener);
        }
    }

    /**
    * Adds a focus listener
    */
    public void addFocusListener (FocusListener listener) {
        if (focusListeners == null) {
            focusListeners = new ArrayList (1);
        }

        focusListeners.add (0, listener); // always add to the front of the list
    }

    /**
    * Removes a focus listener
    */
    public void removeFocusListener (FocusListener listener) {
        if (focusListeners != null) {
            focusListeners.remove (listener);
        }
    }

    /**
    * Adds a captured mouse listener
    */
    public void addCapturedMouseListener (CapturedMouseListener listener) {
        if (capturedMouseListeners == null) {
            capturedMouseListeners = new ArrayList (1);
        }

        capturedMouseListeners.add (0, listener); // always add to the front of the list
    }

    /**
    * Removes a captured mouse listener
    */
    public void removeCapturedMouseListener (CapturedMouseListener listener) {
        if (capturedMouseListeners != null) {
            capturedMouseListeners.remove (listener);
        }
    }

    /**
    * @return our name
    */
    public String getName () {
        return name;
    }

    /**
    * Sets our name
    */
    public void setName (String name) {
        this.name = name;
    }

    /**
    * Get the next-page value up from us, given part that's visible
    * @param xpos the current x position
    */
    public int getHorizontalScrollNextPage (int vwidth, int xpos) {
        return 1;
    }

    /**
    * Get the previous-page value down from us, given part that's visible
    * @param xpos the current x position
    */
    public int getHorizontalScrollPrevPage (int vwidth, int xpos) {
        return -1;
    }

    /**
    * Get the next-page value up from us, given part that's visible
    * @param ypos the current y position
    */
    public int getVerticalScrollNextPage (int vheight, int ypos) {
        // The default page steps are fixed and ignore their arguments; the vertical pair uses the
        // opposite signs to the horizontal pair.
        return -1;
    }

    /**
    * Get the previous-page value down from us, given part that's visible
    * @param ypos the current y position
    */
    public int getVerticalScrollPrevPage (int vheight, int ypos) {
        return 1;
    }

    /**
    * Ensure visible - forward the message up through parents, translating the
    * area into each parent's coordinates.
    * @param area - the area in OUR coordinates that needs to be visible
    */
    public void ensureVisible (Rectangle area) {
        if (parent != null) {
            // The caller's rectangle is translated in place; after this call it holds ancestor
            // coordinates.
            area.translate (location.getX (), location.getY ());
            parent.ensureVisible (area);
        }
    }

    /**
    * Get the visible area: our bounds intersected with the bounds of each
    * ancestor, returned in our own coordinate system.
    * A null destination will receive a new Rectangle.
    */
    public Rectangle getVisibleArea (Rectangle dest) {
        if (dest == null) {
            dest = new Rectangle ();
        }
        Component parent = getParent ();
        getBounds (dest);
        // Worked example: a child with bounds (10,10,50,50) inside a parent at (100,100,200,200).
        // The intersection is taken with the parent's bounds moved to (0,0), then shifted by
        // 100,100, and the final offset of -110,-110 gives (0,0,50,50). The result is relative to
        // our own bounds corner.
        int finalOffsetX = -dest.getX ();
        int finalOffsetY = -dest.getY ();
        int parentX = 0;
        int parentY = 0;
        while (parent != null) {
            // tempBounds0 is one static rectangle shared by every component, so this method must
            // not run from two threads or re-enter itself.
            parent.getBounds (tempBounds0);
            parentX = tempBounds0.getX ();
            parentY = tempBounds0.getY ();
            tempBounds0.setLocation (0, 0);
            dest.intersection (tempBounds0, dest);
            dest.translate (parentX, parentY);
            finalOffsetX -= parentX;
            finalOffsetY -= parentY;
            parent = parent.getParent ();
        }
        dest.translate (finalOffsetX, finalOffsetY);
        return dest;
    }

    /**
    * Handle focus moving to next element in container. Overridden by container components that
    * know how to move to the next element. The default implementation does nothing.
    * @return true if handled
    */
    protected boolean handleNextFocus () {
        return false;
    }

    /**
    * Handle moving focus to previous element in container. Overridden by container components that
    * know how to move to the previous element. The default implementation does nothing.
    * @return true if handled
    */
    protected boolean handlePriorFocus () {
        return false;
    }
}
