/*
 * Implements a clickable button that draws a translucent rounded-rectangle background behind a
 * child label and notifies its CommandButtonListeners when selected. An inner handler reacts to
 * mouse enter and exit by setting a target state and rewinding a countdown. doTick then fades the
 * label's text colour between the normal and highlight colours over the following ticks. While the
 * button has focus and the effect is on, preRender and postRender wrap drawing in a pulsing scale
 * about its centre. The colour setters and setEnabled reapply the current state's colour.
 */
package xap.gui;

import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.interpolators.LinearInterpolator;
import com.shavenpuppy.jglib.opengl.GLTexture;

import java.util.ArrayList;
import java.util.Iterator;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.Color;
import org.lwjgl.util.Dimension;

/**
 * This class implements a command button, which generates a command on click
 */
public class CommandButton extends Component {

    /** The button label */
    protected Label label;

    /** Default / cancel button flags */
    protected boolean isDefault, isCancel;

    /** Use a fancy effect when the widget has focus? */
    protected boolean useEffect = true;

    /**
     * Enum transition states
     */
    private static final int
        DEFAULT = 0,
        HIGHLIGHTED = 1;

    /** Current state */
    private int currentState = DEFAULT;
    /**
     * newState is the target of the fade, and currentState only catches up when ticker reaches 0.
     * Equal states with ticker at 0 mean no fade is running.
     */
    private int newState = DEFAULT;

    /** Transition parameters */
    private static final int
        TRANSITION_SPEED = 12,
        TOTAL_TRANSITION = 2 * TRANSITION_SPEED;

    /** Transition ticker current status */
    private int ticker = 1;

    /** Color of text when disabled */
    private final Color disabledColor = new Color(192, 192, 192, 128);
    /** Color of text when highlighted */
    private final Color highlightColor = new Color(255, 255, 255, 255);
    /** Color of text usually */
    private final Color defaultColor = new Color(Interface.getDefaultForeground());

    /** Size of the label */
    private final Dimension labelSize = new Dimension();

    /** Command Button listeners */
    private ArrayList commandButtonListeners = new ArrayList();

    /** Rounded rectangle for background */
    private GLTexture roundedRectangle;
    /**
     * Corners are up to 16 pixels. The label sits between margins of 12 and 8, so doLayout gives
     * it the button width minus 20.
     */
    private final int CORNER_RADIUS = 16;
    private final int LEFT_MARGIN = 12;
    private final int RIGHT_MARGIN = 8;

    /**
     * A scratch colour refilled on each fade tick and handed to the label.
     */
    private final Color textColor = new Color();

    /**
     * Construct
     * @throws Exception
     */
    public CommandButton() throws Exception {
        this("");
    }

    /**
     * Construct
     * @throws Exception
     */
    public CommandButton(String text) throws Exception {

        // Add a label
        label = new Label();
        label.setDelegate(this);
        label.setCanFocus(false);
        label.setAlignment(1);
        label.setClipped(false);
        // The label must exist and be a child before setText, pack and layout below, which size it
        // and then the button.
        addChild(label);

        // Clipping is off while the effect is on, because the pulsing scale in preRender can draw
        // up to 1/16 beyond the button's bounds.
        setClipped(!useEffect);

        // Set the label text
        setText(text);

        // Pack
        pack();

        // Layout
        layout();

        // Default border
        setBorder(5, 5, 5, 5);

        // Load background
        roundedRectangle = (GLTexture) Resources.get("commandbutton.texture");

        class EventHandler extends MouseAdapter implements SelectionListener {
            /**
             * @see xap.gui.SelectionListener#selectDown(xap.gui.Component)
             */
            public boolean selectDown(Component src) {
                return false;
            }

            /**
             * @see xap.gui.SelectionListener#selectUp(xap.gui.Component)
             */
            public boolean selectUp(Component src) {
                return false;
            }

            /**
             * @see xap.gui.SelectionListener#selected(Component)
             */
            public boolean selected(Component src) {
                // Each CommandButtonListener hears the selection in the order it was added, and
                // then the button is marked changed.
                Iterator i = commandButtonListeners.iterator();
                while (i.hasNext()) {
                    ((CommandButtonListener) i.next()).selected(CommandButton.this);
                }
                CommandButton.this.setChanged(true);
                return false;
            }

            /**
             * @see xap.gui.MouseListener#mouseEntered(Component, int, int, int)
             */
            public boolean mouseEntered(Component src, int x, int y, int buttonFlags) {
                newState = HIGHLIGHTED;
                // From rest, ticker 0 becomes 12, a full fade in. Entering part way through a
                // fade-out with ticker 5 gives 7, so the fade resumes near the colour already
                // shown.
                ticker = TRANSITION_SPEED - Math.min(TRANSITION_SPEED, ticker);
                return false;
            }

            /**
             * @see xap.gui.MouseListener#mouseExited(Component, int, int, int)
             */
            public boolean mouseExited(Component src, int x, int y, int buttonFlags) {
                newState = DEFAULT;
                // Leaving a fully highlighted button sets ticker to 24. For the first 12 ticks
                // transition stays at 1, so the fade only moves over the last 12.
                ticker = TOTAL_TRANSITION - ticker;
                return false;
            }
        }
        EventHandler eventHandler  = new EventHandler();
        addMouseListener(eventHandler);
        addSelectionListener(eventHandler);
    }

    /**
     * Add a CommandButton listener
     * @param listener
     */
    public void addCommandButtonListener(CommandButtonListener listener) {
        commandButtonListeners.add(listener);
    }

    /**
     * @see xap.gui.Component#doLayout()
     */
    public void doLayout() {
        label.setWidth(size.getWidth() - (LEFT_MARGIN + RIGHT_MARGIN));
    }

    /**
     * @see xap.gui.Component#doTick()
     */
    protected boolean doTick() {
        boolean ret = false;
        // A disabled button ignores the fade and recolours its label only when marked changed.
        if (!isEnabled()) {
            if (isChanged()) {
                label.setForegroundColor(disabledColor);
            }
        } else if (currentState == newState && ticker <= 0) {
            if (isChanged()) {
                switch (currentState) {
                case DEFAULT: {
                    Color fg = getForegroundColor();
                    if (fg == null) {
                        fg = defaultColor;
                    }
                    label.setForegroundColor(fg);
                    break;
                }
                case HIGHLIGHTED:
                    label.setForegroundColor(highlightColor);
                    break;
                }
            }
        } else {
            if (ticker > 0) {
                ticker --;
            }
            if (ticker == 0) {
                // currentState catches up only when the countdown hits 0, so mouseEntered and
                // mouseExited work from the fade still in progress.
                currentState = newState;
            }
            // transition = min(12, ticker) / 12 falls from 1 toward 0 as the ticker runs down.
            // Each fade passes its end colour first and its start colour second.
            float transition = Math.min(TRANSITION_SPEED, ticker) / (float) TRANSITION_SPEED;
            Color fg = getForegroundColor();
            if (fg == null) {
                fg = defaultColor;
            }
            switch (newState) {
            case DEFAULT:
                textColor.set(
                        (int) LinearInterpolator.instance.interpolate(fg.getRed(), highlightColor.getRed(), transition),
                        (int) LinearInterpolator.instance.interpolate(fg.getGreen(), highlightColor.getGreen(), transition),
                        (int) LinearInterpolator.instance.interpolate(fg.getBlue(), highlightColor.getBlue(), transition),
                        (int) LinearInterpolator.instance.interpolate(fg.getAlpha(), highlightColor.getAlpha(), transition));
                label.setForegroundColor(textColor);
                break;
            case HIGHLIGHTED:
                textColor.set(
                        (int) LinearInterpolator.instance.interpolate(highlightColor.getRed(), fg.getRed(), transition),
                        (int) LinearInterpolator.instance.interpolate(highlightColor.getGreen(), fg.getGreen(), transition),
                        (int) LinearInterpolator.instance.interpolate(highlightColor.getBlue(), fg.getBlue(), transition),
                        (int) LinearInterpolator.instance.interpolate(highlightColor.getAlpha(), fg.getAlpha(), transition));
                label.setForegroundColor(textColor);
                break;
            }
            // true only on ticks where a fade step ran.
            ret = true;
        }

        // Position the label
        label.getSize(labelSize);
        // While pressed the label sits at (12, 0), otherwise at (10, 2), so pressing shifts the
        // text by 2 pixels on each axis.
        if (isSelectDown()) {
            label.setLocation(LEFT_MARGIN, 0);
        } else {
            label.setLocation(LEFT_MARGIN - 2, 2);
        }

        return ret;
    }

    /**
     * Set the use-fancy-effect mode
     * @param useEffect
     */
    public void setUseEffect(boolean useEffect) {
        this.useEffect = useEffect;
        // Changing the effect also flips clipping, for the same reason as in the constructor.
        setClipped(!useEffect);
    }

    /**
     * Postrender the effect if the widget has focus
     * @see xap.gui.Component#postRender()
     */
    protected void postRender() {
        // Pops only under the condition that made preRender push, so focus and useEffect must not
        // change between the two calls.
        if (hasFocus() && useEffect) {
            GL11.glPopMatrix();
        }
    }

    /**
     * Prerender the effect if the widget has focus
     * @see xap.gui.Component#preRender()
     */
    protected void preRender() {
        if (hasFocus() && useEffect) {
            GL11.glPushMatrix();
            // cos(8t)/16 + 1 swings between 0.9375 and 1.0625. Translating to the centre, scaling
            // and translating back keeps the button centred while it pulses.
            float scale = (float) Math.cos(Interface.getTime() * 8.0f) / 16 + 1;
            GL11.glTranslatef(getWidth() / 2.0f, getHeight() / 2.0f, 0);
            GL11.glScalef(scale, scale, 1);
            GL11.glTranslatef(getWidth() / -2.0f, getHeight() / -2.0f, 0);
        }
    }

    /**
     * Remove a command button listener
     * @param listener
     */
    public void removeCommandButtonListener(CommandButtonListener listener) {
        commandButtonListeners.remove(listener);
    }

    /**
     * Render our lovely background
     */
    protected void renderBackground() {

        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
        // Additive blending brightens whatever is behind the button. Alpha is 128 in an active
        // dialog and 128 >> 2 = 32 otherwise.
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
        setGLColor(60, 40, 100, 128 >> (getDialog().isActive() ? 0 : 2));
        roundedRectangle.render();

        // The radius is clamped to half the height and half the width, so the corners never
        // overlap. For example, a 20-pixel-high button uses 10.
        int cornerRadius = Math.min(Math.min(CORNER_RADIUS, getHeight() / 2), getWidth() / 2);

        // Top
        GL11.glBegin(GL11.GL_QUAD_STRIP);
        // The three quad strips form a nine-slice: the texture is cut into thirds, corners keep
        // their size, and the middle thirds stretch to fill the rest.
        vertex(0, 0, 0.0f, 1.0f);
        vertex(0, cornerRadius, 0.0f, 0.6666667f);
        vertex(cornerRadius, 0, 0.3333333f, 1.0f);
        vertex(cornerRadius, cornerRadius, 0.3333333f, 0.6666667f);
        vertex(getWidth() - cornerRadius, 0, 0.6666667f, 1.0f);
        vertex(getWidth() - cornerRadius, cornerRadius, 0.6666667f, 0.6666667f);
        vertex(getWidth(), 0, 1.0f, 1.0f);
        vertex(getWidth(), cornerRadius, 1.0f, 0.6666667f);
        GL11.glEnd();

        // Central
        GL11.glBegin(GL11.GL_QUAD_STRIP);
        vertex(0, cornerRadius, 0.0f, 0.6666667f);
        vertex(0, getHeight() - cornerRadius, 0.0f, 0.3333333f);
        vertex(cornerRadius, cornerRadius, 0.3333333f, 0.6666667f);
        vertex(cornerRadius, getHeight() - cornerRadius, 0.3333333f, 0.3333333f);
        vertex(getWidth() - cornerRadius, cornerRadius, 0.6666667f, 0.6666667f);
        vertex(getWidth() - cornerRadius, getHeight() - cornerRadius, 0.6666667f, 0.3333333f);
        vertex(getWidth(), cornerRadius, 1.0f, 0.6666667f);
        vertex(getWidth(), getHeight() - cornerRadius, 1.0f, 0.3333333f);
        GL11.glEnd();

        // Bottom
        GL11.glBegin(GL11.GL_QUAD_STRIP);
        vertex(0, getHeight() - cornerRadius, 0.0f, 0.3333333f);
        vertex(0, getHeight(), 0.0f, 0.0f);
        vertex(cornerRadius, getHeight() - cornerRadius, 0.3333333f, 0.3333333f);
        vertex(cornerRadius, getHeight(), 0.3333333f, 0.0f);
        vertex(getWidth() - cornerRadius, getHeight() - cornerRadius, 0.6666667f, 0.3333333f);
        vertex(getWidth() - cornerRadius, getHeight(), 0.6666667f, 0.0f);
        vertex(getWidth(), getHeight() - cornerRadius, 1.0f, 0.3333333f);
        vertex(getWidth(), getHeight(), 1.0f, 0.0f);
        GL11.glEnd();

        GL11.glDisable(GL11.GL_TEXTURE_2D);
        // Restores the usual alpha blend so later drawing is not additive.
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);

    }

    /**
     * Draw a vertex
     * @param x
     * @param y
     * @param tx
     * @param ty
     */
    private void vertex(int x, int y, float tx, float ty) {
        GL11.glTexCoord2f(tx, ty);
        GL11.glVertex2i(x, y);
    }

    /**
     * Render our foreground
     */
    public void renderForeground() {
    }

    /**
     * Set the label text
     */
    public CommandButton setText(String newText) {
        // The label is repacked to fit its new text and the button is marked changed; returns this
        // for chaining.
        label.setText(newText);
        label.pack();
        setChanged(true);
        return this;
    }

    /**
     * Convert to a string
     */
    public String toString() {
        try {
            // label is null until the constructor sets it, so getText can throw, and the fallback
            // string is returned instead.
            return "CommandButton "+label.getText();
        } catch (NullPointerException e) {
            return "CommandButton <unlabeled at construction>";
        }
    }

    /**
     * Enable or disable this component
     * @param newEnabled
     * @return this for chaining
     */
    public Component setEnabled(boolean newEnabled) {
        if (newEnabled && !isEnabled()) {
            // Re-enabling restores the state colour before the superclass changes the enabled
            // flag.
            updateLabelColor();
        }
        return super.setEnabled(newEnabled);
    }

    /**
     * Update the label color based on the state
     */
    private void updateLabelColor() {
        // In DEFAULT the button's own foreground is set, which doTick hands to the label. In
        // HIGHLIGHTED the label is coloured directly.
        if (currentState == DEFAULT) {
            setForegroundColor(defaultColor);
        } else if (currentState == HIGHLIGHTED) {
            label.setForegroundColor(highlightColor);
        }
        setChanged(true);
    }

    /**
     * Set the highlight color
     */
    public void setHighlightColor(int r, int g, int b, int a) {
        // The Color is updated in place, then the label is recoloured for the current state.
        highlightColor.set(r, g, b, a);
        setChanged(true);
        updateLabelColor();
    }

    /**
     * Set the disabled color
     */
    public void setDisabledColor(int r, int g, int b, int a) {
        disabledColor.set(r, g, b, a);
        setChanged(true);
        updateLabelColor();
    }

    /**
     * Set the default color
     */
    public void setDefaultColor(int r, int g, int b, int a) {
        defaultColor.set(r, g, b, a);
        setChanged(true);
        updateLabelColor();
    }

}
