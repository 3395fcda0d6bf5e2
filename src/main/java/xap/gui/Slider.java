/*
 * Draws a horizontal or vertical slider whose 16-pixel square knob child maps an integer value
 * onto the track, where minValue may be above maxValue so the range runs backwards. Knob drags,
 * arrow, page, Home and End keys, and presses on the track all end in setCurrentValue, either
 * directly or through pageUp and pageDown. setCurrentValue clamps the value, marks the slider
 * changed and calls every registered SliderListener. None of these events moves the knob itself;
 * doTick calls updatePosition on the next tick while the slider is marked changed, so the knob
 * follows the value one tick later.
 */
package xap.gui;

import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.opengl.GLTexture;

import java.util.ArrayList;
import java.util.Iterator;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.Color;

public class Slider extends Component {

    // Minimum value range (model values)
    private int minValue;

    // Maximum value range (model values)
    private int maxValue;

    // Current value (model values)
    private int currentValue;

    // Current range (model values)
    private int currentRange;

    // Value by which to increment the slider on page down
    private int nextPage;

    // Value by which to decrement the slider on page up
    private int prevPage;

    // Is this proportional?
    private final boolean proportional;

    // Is this horizontal or vertical?
    private final int orientation;
    /**
     * Every branch in this class tests only orientation == HORIZONTAL, so any value other than
     * HORIZONTAL is handled as vertical.
     */
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    // The slider listeners
    private final ArrayList sliderListeners = new ArrayList();

    // The knob
    private class Knob extends Component {

        /**
         * The knob is made draggable with drag capture on. It cannot take focus, which leaves
         * keyboard focus to the slider, where the key handler is registered.
         */
        Knob() {
            setDraggable(true);
            setDragCaptured(true);

            setCanFocus(false);

            // Drag events handler for the knob
            class EventHandler implements DragListener {

                // Drag source origin
                int dragOriginX;

                // Drag source origin
                int dragOriginY;

                /**
                 * Records where the press landed so dragWithin moves the knob by the pointer's
                 * travel since the press, rather than jumping the knob's corner to the pointer.
                 */
                public boolean dragBegin(Component src, int x, int y, int buttonFlags) {
                    dragOriginX = x;
                    dragOriginY = y;
                    return false;
                }

                public boolean dragDrop(Component src, int x, int y, Component source, int buttonFlags) {
                    return false;
                }

                public boolean dragEnd(Component src, int buttonFlags) {
                    return false;
                }

                public boolean dragEnter(Component src, int x, int y, Component source, int buttonFlags) {
                    return false;
                }

                public boolean dragLeave(Component src, int x, int y, Component source, int buttonFlags) {
                    return false;
                }

                public boolean dragWithin(Component src, int x, int y, Component source, int buttonFlags) {

                    // The new offset is the knob's position plus the pointer's travel, clamped to
                    // the track length (parent size minus the 16-pixel knob). Example: knob at x
                    // 40, press at 5, pointer now at 15 gives 50; on a 116-wide slider anything
                    // past 100 becomes 100.
                    int pos;
                    if (orientation == HORIZONTAL) {
                        pos = location.getX() + x - dragOriginX;

                        // Clamp to the slider range
                        pos = Math.min(Math.max(0, pos), parent.size.getWidth()-16);
                    } else {
                        pos = location.getY() + y - dragOriginY;
                        pos = Math.min(Math.max(0, pos), parent.size.getHeight()-16);
                    }

                    // The value is derived from the pixel offset instead of placing the knob
                    // there. The knob is later drawn where updatePosition puts that value, so it
                    // snaps to a position a whole value can reach.
                    setCurrentValue(calculateValue(pos));
                    // This marks the knob as changed, not the slider; the slider is marked only
                    // when setCurrentValue sees a different value.
                    setChanged(true);

                    return false;
                }
            }

            EventHandler eventHandler = new EventHandler();
            addDragListener(eventHandler);
        }

        // Update position of knob
        void updatePosition() {

            // An empty range would divide by zero below, so the knob keeps its last location.
            if (maxValue-minValue == 0) {
                return;
            }

            if (orientation == HORIZONTAL) {
                // Multiplying before dividing means integer division only truncates the final
                // pixel: width 116, range 0..10, value 5 gives 100*5/10 = 50. The other axis is
                // centred. With a backwards range the numerator and denominator are both negative,
                // so the offset stays positive: min 10, max 0, value 7 gives 100*-3/-10 = 30.
                setLocation((parent.size.getWidth()-16)*(currentValue - minValue)/(maxValue-minValue), (parent.getHeight() - getHeight())/2);
            } else {
                setLocation((parent.getWidth() - getWidth())/2, (parent.size.getHeight()-16)*(currentValue - minValue)/(maxValue-minValue));
            }

        }

        // Calculate the model value from a position
        int calculateValue(int pos) {
            int value;
            if (orientation == HORIZONTAL) {
                // This is the inverse of updatePosition, done in float and truncated toward zero
                // by the cast. Pos 49 on a 100-pixel track with range 0..10 gives 4.9, which
                // becomes 4. With min 10 and max 0, pos 50 gives -5 + 10 = 5.
                value = (int) (((float) pos / (parent.size.getWidth()-16))*(maxValue-minValue)+minValue);
            } else {
                value = (int) (((float) pos / (parent.size.getHeight()-16))*(maxValue-minValue)+minValue);
            }
            return value;
        }

        protected void renderSelf() {
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            scrollbarTexture.render();

            Color c = getForegroundColor();

            // While enabled with no foreground colour, no colour or texture mode is set here, so
            // the GL state already in place applies. When disabled, each channel is halved (200
            // becomes 100), with a fixed fallback colour used when there is no foreground colour.
            if (isEnabled()) {
                // enabled
                if (c != null) {
                    setGLColor(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
                    GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
                }
            } else {
                // disabled
                if (c != null) {
                    setGLColor(c.getRed()>>1, c.getGreen()>>1, c.getBlue()>>1, c.getAlpha()>>1);
                    GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
                } else {
                    setGLColor(128, 128, 128, 128);
                    GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
                }
            }
            GL11.glBegin(GL11.GL_QUADS);
            // The texture coordinates select one quadrant of the scrollbar texture: left or right
            // half by whether select is held, and one of two vertical halves by orientation. v
            // decreases from the y = 0 edge to the far edge.
            GL11.glTexCoord2f(isSelectDown() ? 0.5f : 0.0f, orientation == HORIZONTAL ? 0.5f : 1.0f);
            GL11.glVertex2i(0, 0);
            GL11.glTexCoord2f(isSelectDown() ? 1.0f : 0.5f, orientation == HORIZONTAL ? 0.5f : 1.0f);
            GL11.glVertex2i(size.getWidth(), 0);
            GL11.glTexCoord2f(isSelectDown() ? 1.0f : 0.5f, orientation == HORIZONTAL ? 0.0f : 0.5f);
            GL11.glVertex2i(size.getWidth(), size.getHeight());
            GL11.glTexCoord2f(isSelectDown() ? 0.5f : 0.0f, orientation == HORIZONTAL ? 0.0f : 0.5f);
            GL11.glVertex2i(0, size.getHeight());
            GL11.glEnd();
            GL11.glDisable(GL11.GL_TEXTURE_2D);
        }

        public String toString() {
            // A knob reports its slider's state, so debug output shows the slider's values.
            return parent.toString();
        }
    }
    private Knob knob;

    /**
     * Looked up by name each time a Slider is created; only the knob draws with it.
     */
    private GLTexture scrollbarTexture = (GLTexture) Resources.get("scrollbars.texture");

    /**
     * Constructor
     * @param orientation
     * @param proportional
     */
    public Slider(int orientation, boolean proportional) throws Exception {
        super();

        this.orientation = orientation;
        this.proportional = proportional;
        // The knob is sized 16 by 16 after being added. The 16 in the position, drag-clamp and
        // track math, and the 8-pixel line inset, all assume this size.
        knob = new Knob();
        addChild(knob);
        knob.setSize(16, 16);

        // Keyboard and mouse events handler
        class EventHandler extends MouseAdapter implements KeyboardListener {

            public boolean keyUp(Component src, int key) {
                return false;
            }

            public boolean keyDown(Component src, int key) {
                return false;
            }

            public boolean keyTyped(Component src, int key) {
                // Changes are collected in newCurrentValue and applied once at the end, only if
                // they differ. Page keys call pageUp or pageDown, which set the value themselves
                // and leave newCurrentValue equal to the old value, so nothing is applied twice.
                int oldCurrentValue = currentValue;
                int newCurrentValue = currentValue;

                // Handle key events
                if (orientation == HORIZONTAL) {
                    switch (key) {
                        // Only the left Shift key is checked for the jump to an end.
                        case Keyboard.KEY_LEFT:
                            // Decrement by 1, or set to min if shift is held
                            if (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT)) {
                                newCurrentValue = minValue;
                            } else if (currentValue != minValue) {
                                // The step's sign points toward minValue, so it also works for
                                // backwards ranges: with min 10 and max 0, value 4 gives 4 - 10 <
                                // 0, so +1 to 5.
                                newCurrentValue += (currentValue - minValue > 0 ? -1 : 1);
                            }
                            break;

                        case Keyboard.KEY_RIGHT:
                            // Increment by 1, or set to max if shift is held
                            if (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT)) {
                                newCurrentValue = maxValue;
                            } else if (currentValue != maxValue) {
                                // Same rule toward maxValue: with max 0 and value 4, 4 - 0 > 0
                                // gives -1, moving to 3.
                                newCurrentValue += (currentValue - maxValue > 0 ? -1 : 1);
                            }
                            break;

                        case Keyboard.KEY_PRIOR:
                            // Page up
                            pageUp();
                            break;

                        case Keyboard.KEY_NEXT:
                            // Page down
                            pageDown();
                            break;

                        case Keyboard.KEY_HOME:
                            // Set to min
                            newCurrentValue = minValue;
                            break;

                        case Keyboard.KEY_END:
                            // Set to max
                            newCurrentValue = maxValue;
                            break;

                        default:
                            break;
                    }
                } else {
                    switch (key) {
                        // Up moves toward minValue and Down toward maxValue, under the same step
                        // and Shift rules as Left and Right.
                        case Keyboard.KEY_UP:
                            // Decrement by 1, or set to min if shift is held
                            if (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT)) {
                                newCurrentValue = minValue;
                            } else if (currentValue != minValue) {
                                newCurrentValue += (currentValue - minValue > 0 ? -1 : 1);
                            }
                            break;

                        case Keyboard.KEY_DOWN:
                            // Increment by 1, or set to max if shift is held
                            if (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT)) {
                                newCurrentValue = maxValue;
                            } else if (currentValue != maxValue) {
                                newCurrentValue += (currentValue - maxValue > 0 ? -1 : 1);
                            }
                            break;

                        case Keyboard.KEY_PRIOR:
                            // Page up
                            pageUp();
                            break;

                        case Keyboard.KEY_NEXT:
                            // Page down
                            pageDown();
                            break;

                        case Keyboard.KEY_HOME:
                            // Set to min
                            newCurrentValue = minValue;
                            break;

                        case Keyboard.KEY_END:
                            // Set to max
                            newCurrentValue = maxValue;
                            break;

                        default:
                            break;
                    }
                }


                if (newCurrentValue != oldCurrentValue) {
                    setCurrentValue(newCurrentValue);
                }
                return false;
            }

            /**
             * Horizontal: a press left of the knob pages toward min, otherwise toward max.
             * Vertical: a press below the knob's y pages toward min, otherwise toward max.
             */
            public boolean leftButtonDown(Component src, int x, int y) {
                // Only the knob's origin is compared, so a press at or beyond it pages toward max.
                if (orientation == HORIZONTAL) {
                    if (x < knob.getX()) {
                        pageUp();
                    } else {
                        pageDown();
                    }
                } else {
                    if (y < knob.getY()) {
                        pageUp();
                    } else {
                        pageDown();
                    }
                }
                return false;
            }
        }

        EventHandler eventHandler = new EventHandler();

        addKeyboardListener(eventHandler);
        addMouseListener(eventHandler);
    }

    /**
     * Add a slider listener
     * @param listener
     */
    public void addSliderListener(SliderListener listener) {
        // Listeners are called in the order they were added; the list allows duplicates, so a
        // listener added twice is called twice.
        sliderListeners.add(listener);
    }

    /**
     * @return the currentRange
     */
    public int getCurrentRange() {
        return currentRange;
    }

    /**
     * @return the currentValue
     */
    public int getCurrentValue() {
        return currentValue;
    }

    /**
     * @return the maxValue
     */
    public int getMaxValue() {
        return maxValue;
    }

    /**
     * @return the minValue
     */
    public int getMinValue() {
        return minValue;
    }

    /**
     * @return the proportional
     */
    public boolean isProportional() {
        return proportional;
    }

    /**
     * Remove a slider listener
     * @param listener
     */
    public void removeSliderListener(SliderListener listener) {
        // Removes one registration; a listener added twice stays registered once.
        sliderListeners.remove(listener);
    }

    /**
     * Render the background
     */
    protected void renderBackground() {
        // Draw a line
        super.renderBackground();

        Color c = getForegroundColor();

        // With no foreground colour, fixed colours are used, one for enabled and one for disabled.
        // Otherwise a disabled slider halves each channel of the foreground colour.
        if (c == null) {
            if (isEnabled()) {
                setGLColor((byte)-1, (byte)-1, (byte)-1, (byte)-1);
            } else {
                setGLColor((byte)-128, (byte)-128, (byte)-128, (byte)-128);
            }
        } else {
            if (isEnabled()) {
                setGLColor(c);
            } else {
                setGLColor(c.getRed()>>1, c.getGreen()>>1, c.getBlue()>>1, c.getAlpha()>>1);
            }
        }

        // Texturing is turned off so the line is drawn in flat colour. The line is inset 8 pixels,
        // half the knob, from each end, so it runs between the knob's centres at the two extremes.
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glLineWidth(1);
        GL11.glBegin(GL11.GL_LINES);
        if (orientation == HORIZONTAL) {
            GL11.glVertex2i(border.getX()+8, getHeight() / 2);
            GL11.glVertex2i(border.getX()+size.getWidth()-8, getHeight() / 2);
        } else {
            GL11.glVertex2i(getWidth()/2, border.getY()+8);
            GL11.glVertex2i(getWidth()/2, border.getY()+size.getHeight()-8);
        }
        GL11.glEnd();
    }

    /**
     * Set the current range
     * @param newCurrentRange the currentRange to set
     */
    public void setCurrentRange(int newCurrentRange) {
        // Marks the slider changed, which makes the next doTick reposition the knob.
        this.currentRange = newCurrentRange;
        setChanged(true);
    }


    /**
     * Page up: set the slider one to the left/down
     */
    public void pageUp() {
        // Steps toward minValue by prevPage, or by 1 when prevPage is zero or negative, then
        // clamps at minValue. Example: range 0..100, value 5, prevPage 10 gives -5, clamped to 0.
        // When minValue is above maxValue the step is added instead, since minValue is then the
        // larger end.
        int cv = getCurrentValue();
        int cr = (prevPage > 0 ? prevPage : 1);

        if (minValue > maxValue) {
            cv += cr;
            setCurrentValue( Math.min( Math.max(cv, maxValue), minValue));
        } else {
            cv -= cr;
            setCurrentValue( Math.min( Math.max(cv, minValue), maxValue));
        }
    }

    /**
     * Page down: set the slider one to the right/up
     */
    public void pageDown() {
        // Mirrors pageUp toward maxValue using nextPage. Example: range 0..100, value 95, nextPage
        // 10 gives 105, clamped to 100.
        int cv = getCurrentValue();
        int cr = (nextPage > 0 ? nextPage : 1);

        if (minValue > maxValue) {
            cv-= cr;
            setCurrentValue( Math.max( Math.min(cv, minValue), maxValue));
        } else {
            cv += cr;
            setCurrentValue( Math.max( Math.min(cv, maxValue), minValue));
        }
    }

    /**
     * @param newCurrentValue the currentValue to set
     */
    public void setCurrentValue(int newCurrentValue) {
        // Clamps into the range whichever end is larger: range 0..10 turns 15 into 10. When
        // minValue equals maxValue, the second branch yields that single value.
        if (minValue < maxValue) {
            newCurrentValue = Math.max(Math.min( maxValue, newCurrentValue), minValue);
        } else {
            newCurrentValue = Math.min(Math.max( maxValue, newCurrentValue), minValue);
        }

        if (this.currentValue != newCurrentValue) {
            int oldCurrentValue = this.currentValue;
            // The field is updated before listeners run, so a listener calling getCurrentValue
            // sees the new value. Listeners run inside this call, so one that sets the value again
            // re-enters here.
            this.currentValue = newCurrentValue;
            setChanged(true);
            valueChanged(oldCurrentValue, newCurrentValue);
        }
    }

    /**
     * @param newMaxValue the maxValue to set
     */
    public void setMaxValue(int newMaxValue) {
        if (maxValue != newMaxValue) {
            maxValue = newMaxValue;
            // Re-clamping can change the value and notify listeners, so call order matters.
            // Starting from min 0, max 10, value 5: setMinValue(20) first makes the range
            // backwards and moves the value to 10. A following setMaxValue(30) then moves it to
            // 20, giving two notifications.
            setCurrentValue(currentValue);
            setChanged(true);
        }
    }

    /**
     * @param newMinValue the minValue to set
     */
    public void setMinValue(int newMinValue) {
        if (minValue != newMinValue) {
            minValue = newMinValue;
            setCurrentValue(currentValue);
            setChanged(true);
        }
    }

    /**
     * Respond to a change in the slider value
     */
    private void valueChanged(int oldValue, int newValue) {
        // Listener return values are ignored, so every listener is called. Adding or removing
        // listeners from inside a callback makes the ArrayList iterator throw
        // ConcurrentModificationException.
        Iterator i = sliderListeners.iterator();
        while (i.hasNext()) {
            ((SliderListener)i.next()).valueChanged(this, oldValue, newValue);
        }
    }

    public String toString() {
        return "Slider [min:"+minValue+" max: "+maxValue+" range: "+currentRange+" current: "+currentValue+"]";
    }

    /**
     * Tick
     */
    protected boolean doTick() {
        // The changed flag is read after the superclass tick. This is the only call to
        // updatePosition, so the knob moves only here.
        boolean ret = super.doTick();

        // Update knob
        if (isChanged()) {
            knob.updatePosition();
        }

        return ret;
    }

    /**
     * @return the nextPage
     */
    public int getNextPage() {
        return nextPage;
    }

    /**
     * @param nextPage the nextPage to set
     */
    public void setNextPage(int nextPage) {
        // Zero or a negative value makes page down step by 1.
        this.nextPage = nextPage;
    }

    /**
     * @return the prevPage
     */
    public int getPrevPage() {
        return prevPage;
    }

    /**
     * @param prevPage the prevPage to set
     */
    public void setPrevPage(int prevPage) {
        // Zero or a negative value makes page up step by 1.
        this.prevPage = prevPage;
    }

    /**
     * @return the orientation
     */
    public int getOrientation() {
        return orientation;
    }


public Component setEnabled(boolean newEnabled) {
// The knob is enabled and disabled together with the slider so it draws in the matching colours;
// the superclass result is returned as is.
knob.setEnabled( newEnabled );
return super.setEnabled( newEnabled );
}

}
