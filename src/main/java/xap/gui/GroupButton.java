/*
 * An abstract labelled toggle control draws a text label beside a 16-pixel check graphic, and
 * subclasses supply the graphic and the checking logic through renderButton and setChecked. The
 * mouse handler made in the constructor sets a target highlight state and rewinds a tick
 * countdown. doTick runs that countdown down, blends the label colour between the default
 * foreground and white, and re-places label and check box whenever the component is flagged as
 * changed, as setJustified and setLeftText do. Listeners are told of changes in the order they
 * were added, until one consumes the event.
 */
package xap.gui;

import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.interpolators.LinearInterpolator;
import com.shavenpuppy.jglib.opengl.GLString;
import com.shavenpuppy.jglib.opengl.GLTexture;

import java.util.ArrayList;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.Color;
import org.lwjgl.util.Rectangle;

/**
 * @class GroupButton
 *
 *	A Group Button
 */
public abstract class GroupButton extends Component {

	/** The label */
	private final GLString label;
	
	/** The collection of listeners */
	private final ArrayList listeners = new ArrayList();
	
	/** Button is checked */
	protected boolean checked;
	
	/** Text is on the left */
	private boolean leftText;
	
	/** Text Justification */
	private boolean justified;
	
	/** The check box */
	protected int checkX, checkY;
	
	/** Textures **/
	protected GLTexture radioButtonsTexture;

	/** Margins */
	private static final int MARGIN = 8;
	
    private static final int DEFAULT = 0;
    private static final int HIGHLIGHTED = 1;
    private int currentState = DEFAULT;
    private int newState = DEFAULT;
    
    private static final int TRANSITION_SPEED = 12;
    private static final int TOTAL_TRANSITION = 2 * TRANSITION_SPEED;
    /**
     * Starts at 1, so the first doTick runs one pass with t at 0 and sets an initial text colour.
     */
    private int ticker = TRANSITION_SPEED / TRANSITION_SPEED;
    
    private final Color textColor = new Color();

	/**
	 * Construct a Group Button
	 */
	public GroupButton(String text) throws Exception {
	    radioButtonsTexture = (GLTexture)Resources.get("radioButtons.texture");
		label = new GLString(text.length());
		label.setText(text);
		label.setLocation(10, 0);
		setBackgroundColor(Interface.getControlBackgroundColor());
		
		MouseAdapter eventHandler = new MouseAdapter() {
		    public boolean mouseEntered(xap.gui.Component src, int x, int y, int buttonFlags) {
				newState = HIGHLIGHTED;
				// Entry countdown is half the total, 12 ticks, minus what was left of the previous
				// run. If an exit had just begun with ticker 20, min(12, 20) makes this 0 and the
				// highlight lands at once.
				ticker = TOTAL_TRANSITION / 2 - Math.min(TOTAL_TRANSITION / 2, ticker);
		        return false;
		    }
			public boolean mouseExited(xap.gui.Component src, int x, int y, int buttonFlags) {
				newState = DEFAULT;
				// Exit uses the full 24 ticks, mirrored from the remaining count. From rest it
				// becomes 24, and since t is capped at 1 the colour holds for 12 ticks before
				// fading.
				ticker = TOTAL_TRANSITION - ticker;
		        return false;
		    }		    
		};
		addMouseListener(eventHandler);
	}

	/**
	 * Lay ourselves out
	 */
	public void doLayout() {
		// Only refreshes font metrics here; positions are worked out in doTick once the changed
		// flag is seen.
		label.setFont(getFont());
		label.layout();
	}

 	/**
	 * Advance the highlight transition and relayout if changed
	 * @return true if anything changed
	 */
    protected boolean doTick() {
        boolean ret = false;
        
	    // Keeps running until the countdown is spent and the target state is reached, so one
	    // colour update is made on every tick of a transition.
	    if (currentState != newState || ticker > 0) {
    	    if (ticker > 0)
    	        ticker--;
    	    if (ticker == 0)
    	        currentState = newState;
    	    // t is ticker over 12, capped at 1. For example ticker 6 gives 0.5, and values from 12
    	    // to 24 all give 1.
    	    float t = (float)Math.min(TOTAL_TRANSITION / 2, ticker ) / (TOTAL_TRANSITION / 2);	    
    		Color fg = Interface.getDefaultForeground();
    		
    		// Each branch passes the foreground and 255 in opposite order, so the same t produces
    		// the opposite blend for leaving and for entering the highlight.
    		switch (newState) {
    		case DEFAULT:
    		    textColor.set(
    	            (int)LinearInterpolator.instance.interpolate(fg.getRed(), 255, t), 
    	    		(int)LinearInterpolator.instance.interpolate(fg.getGreen(), 255, t),
    	    		(int)LinearInterpolator.instance.interpolate(fg.getBlue(), 255, t) 
    	            );
    		    setForegroundColor(textColor);
    			break;    		    
    		case HIGHLIGHTED:
    		    textColor.set(
    	            (int)LinearInterpolator.instance.interpolate(255, fg.getRed(), t), 
    	    		(int)LinearInterpolator.instance.interpolate(255, fg.getGreen(), t),
    	    		(int)LinearInterpolator.instance.interpolate(255, fg.getBlue(), t) 
    	            );
    		    setForegroundColor(textColor);
    		    break;
    		}
    		ret = true;
	    }
	    
		if (isChanged()) {
			label.setFont(getFont());
			label.setLocation(0, 0);
			label.layout();
			
			// Centres the 16-pixel check vertically; a font height of 24 gives 4.
			checkY = (getFont().getHeight() - 16) / 2;

			Rectangle r = new Rectangle();
			label.getBounds(r);

			if (leftText) {
				// Check box sits against the right edge: width 100 gives 84, and unjustified text
				// ends MARGIN pixels before it. Justified left text keeps the (0, 0) location set
				// above.
				checkX = size.getWidth() - 16;

				if (!justified) {
					label.setLocation(checkX - (r.getWidth() + MARGIN), getFont().getDescent());
					label.layout();
				}
			} else {
				checkX = 0;

				if (justified) {
					label.setLocation(size.getWidth() - r.getWidth(), getFont().getDescent());
					label.layout();
				} else {
					// 24 leaves room for the 16-pixel check plus the 8-pixel margin.
					label.setLocation(24, getFont().getDescent());
					label.layout();
				}
			}
    		ret = true;
		}

		return ret;
	}

	/**
	 * @return is the button checked?
	 */
	public boolean isChecked() {
		return checked;
	}
	
	/**
	 * @return whether text is justified
	 */
	public boolean isJustified() {
		return justified;
	}
	
	/**
	 * @return whether text is on the left
	 */
	public boolean isLeftText() {
		return leftText;
	}
	
	/**
	 * Render the check box
	 */
	protected abstract void renderButton();
	
	/**
	 * Render
	 */
	protected void renderSelf() {
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);

		Color c = getForegroundColor();

		// With no foreground colour set, the default is used, and a disabled state overrides
		// either.
		if (c == null) {
			c = Interface.getDefaultForeground();
		}

		if (!isEnabled()) {
			c = Interface.getControlDisabledTextColor();
		}

		setGLColor(c);
		label.render();
		
        // Pops the matrix pushed by preRender on the previous render, so the label is drawn at the
        // pulsed scale and the button at normal scale.
        postRender();
        
		renderButton();
		
        preRender();		
	}

    
    /**
     * Render after
     */
    protected void postRender() {
        if (hasFocus())
            GL11.glPopMatrix();
    }
    
    /**
     * Render before
     */
    protected void preRender() {
        if (hasFocus()) {
            GL11.glPushMatrix();
            // Cosine keeps the scale between 15/16 and 17/16. The translations around glScalef
            // make it grow and shrink about the component centre.
            float scale = 1.0f + (float)Math.cos(Interface.getTime() * 8.0f) / 16.0f;
            
            GL11.glTranslatef(getWidth() / 2.0f, getHeight() / 2.0f, 0.0f);
            GL11.glScalef(scale, scale, 1.0f);
            GL11.glTranslatef(getWidth() / -2.0f, getHeight() / -2.0f, 0.0f);
        } 
    }
	
	/**
	 * @param _checked the new state
	 */
	public abstract void setChecked(boolean _checked);

	/**
	 * @param newJustified justified?
	 */
	public void setJustified(boolean newJustified) {
		if (justified != newJustified) {
			justified = newJustified;
			setChanged(true);
		}
	}

	/**
	 * @param newLeftText text on left?
	 */
	public void setLeftText(boolean newLeftText) {
		if (leftText != newLeftText) {
			leftText = newLeftText;
			setChanged(true);
		}
	}

	/**
	 * @return the button description
	 */
	public String toString() {
		// For example, a checked button labelled OK gives "GroupButton OK (checked)".
		return new StringBuffer("GroupButton ").append(label.getText()).append(isChecked() ? " (checked)" : "").toString();
	}
	
	/**
	 * Pack
	 */
	public Component pack() {
		layout();
		Rectangle bounds = new Rectangle();
		Rectangle r = new Rectangle();
		label.getBounds(r);
		bounds.setSize(r.getWidth(), getFont().getHeight());
		// Adds 26 pixels of width for the check graphic and its gap, and the next line keeps the
		// height at least the 16-pixel check size.
		bounds.setWidth(bounds.getWidth() + 26);
		bounds.setHeight(Math.max(16, bounds.getHeight()));
		bounds.setLocation(location);
		setBounds(bounds);
		return this;
	}

	/**
	 * @param listener a new listener
	 */
	public void addGroupButtonListener(GroupButtonListener listener) {
		listeners.add(listener);
	}

	/**
	 * @param listener a listener to remove
	 */
	public void removeGroupButtonListener(GroupButtonListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Fire groupButtonChanged event
	 */
	protected void fireGroupButtonChanged() {
		// The size is read once before the loop, so a listener added during dispatch is not called
		// for this event.
		int n = listeners.size();
		for (int i = 0; i < n; i ++) {
			// The first listener that returns true stops delivery to the listeners after it.
			if (((GroupButtonListener)listeners.get(i)).groupButtonChanged(this, isChecked())) {
				break;
			}
		}
	}

}
