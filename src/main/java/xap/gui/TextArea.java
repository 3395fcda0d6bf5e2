/*
 * Shows a fixed, non-focusable string by holding it in a GLTextArea. setText refills the
 * GLTextArea and marks the component changed. doLayout keeps the component's width and takes its
 * height from the laid-out text. doTick reapplies the font after a change, and renderSelf draws
 * the text tinted by the current or disabled colour.
 */
package xap.gui;

import com.shavenpuppy.jglib.TextLayout;
import com.shavenpuppy.jglib.opengl.GLTextArea;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.Color;

/**
 * Static, undecorated text
 */
public class TextArea extends Component {

    // String
    private String text;

    // Rendered text
    private GLTextArea textArea;

    /**
     * Default constructor
     *
     */
    public TextArea() {
        this("");
    }

    /**
     * Constructor
     * @param text
     */
    public TextArea(String text) {
        super();

        setCanFocus(false);
        setClipped(false);

        // text starts null, so even the empty string passes setText's equality check. The
        // GLTextArea therefore always exists once construction ends, which the alignment and
        // format setters rely on.
        setText(text);
        setForegroundColor(Interface.getControlEnabledTextColor());
    }

    /**
     * Layout
     */
    public void doLayout() {
        // The font is applied before getTextHeight is read, so the component's height matches the
        // current font.
        textArea.setSize(size.getWidth(), 0);
        textArea.setFont(getFont());
        setSize(size.getWidth(), textArea.getTextHeight());
        textArea.setLocation(0, textArea.getTextHeight());
    }

    /**
     * Tick
     */
    protected boolean doTick() {
        // Reapplies the font whenever the component is marked changed; the return value reports
        // that flag.
        if (isChanged()) {
            textArea.setFont(getFont());
        }
        return isChanged();
    }

    /**
     * @return the textArea
     */
    protected GLTextArea getGLTextArea() {
        return textArea;
    }

    /**
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * Renders the string
     */
    protected void renderSelf() {
        // Render the text
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        Color c = getForegroundColor();
        if (c == null) {
            c = Interface.getDefaultForeground();
        }

        // Disabled text always uses the interface's disabled colour, overriding any foreground
        // colour.
        if (!isEnabled()) {
            c = Interface.getControlDisabledTextColor();
        }

        setGLColor(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
        // Modulate mode tints the glyph texture with this colour, and blending applies its alpha.
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);

        GL11.glEnable( GL11.GL_BLEND );
        GL11.glBlendFunc( GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA );

        textArea.render();
        GL11.glDisable(GL11.GL_TEXTURE_2D);
    }

    /**
     * @param text the text to set
     */
    public TextArea setText(String text) {
        // An unchanged string returns early without marking the component changed. Otherwise the
        // GLTextArea is emptied and refilled after the font is set.
        if (text.equals(this.text)) {
            return this;
        }

        this.text = text;
        setChanged(true);
        if (textArea == null) {
            textArea = new GLTextArea();
        }
        textArea.setFont(getFont());
        textArea.setLength(0);
        textArea.append(text);
        return this;
    }

    public String toString() {
        return new StringBuffer("StaticText ").append(text).toString();
    }

    public void setHorizontalAlignment( TextLayout.HorizontalAlignment horizontalAlignment ) {
        // These setters pass straight through to the GLTextArea that the constructor always
        // creates.
        textArea.setHorizontalAlignment( horizontalAlignment );
    }

    public void setVerticalAlignment( GLTextArea.VerticalAlignment verticalAlignment ) {
        textArea.setVerticalAlignment( verticalAlignment );
    }

    public void setFormat( TextLayout.Format fmt ) {
        textArea.setFormat( fmt );
    }
}
