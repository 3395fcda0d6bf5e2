/*
 * Draws a 16-pixel checkbox from a shared radio-button texture and flips its checked state each
 * time it is selected. The constructor hooks up a selection listener that does the toggling.
 * setChecked fires the group-button change event only when the value actually changes.
 */
package xap.gui;

import org.lwjgl.opengl.GL11;

/**
 * This class implements a checkbox
 */
public class CheckBox extends GroupButton {

    /**
     * Constructor
     * @param text
     * @throws Exception
     */
    public CheckBox(String text) throws Exception {
        super(text);

        // Only a completed selection toggles the box; press and release on their own do nothing.
        class EventHandler implements SelectionListener {
            /**
             * @see xap.gui.SelectionListener#selectDown(Component)
             */
            public boolean selectDown(Component src) {
                return false;
            }
            /**
             * @see xap.gui.SelectionListener#selectUp(Component)
             */
            public boolean selectUp(Component src) {
                return false;
            }
            /**
             * @see xap.gui.SelectionListener#selected(xap.gui.Component)
             */
            public boolean selected(Component src) {
                setChecked(!isChecked());
                return false;
            }
        }
        EventHandler eventHandler = new EventHandler();
        addSelectionListener(eventHandler);
    }

    /**
    * Render the button
    */
    protected void renderButton() {
        radioButtonsTexture.render();
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);

        setGLColor(255, 255, 255, 255);
        if (hasFocus()) {
            // Scissor testing is turned off while the box has focus, so drawing is not clipped.
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
        }

        // Frames are 0.25 wide in the texture rows from 0.5 to 1.0: x 0 is unchecked and 0.25 is
        // checked, with 0.5 added while pressed. For example, a pressed, checked box samples x
        // 0.75..1.0.
        float tx = isChecked() ? 0.25f : 0.0f;
        float ty = 0.5f;

        tx += isSelectDown() ? 0.5f : 0;

        GL11.glBegin(GL11.GL_QUADS);
        GL11.glTexCoord2f(tx, ty + 0.5f); GL11.glVertex2i(checkX, checkY);
        GL11.glTexCoord2f(tx + 0.25f, ty + 0.5f); GL11.glVertex2i(checkX + 16, checkY);
        GL11.glTexCoord2f(tx + 0.25f, ty); GL11.glVertex2i(checkX + 16, checkY + 16);
        GL11.glTexCoord2f(tx, ty); GL11.glVertex2i(checkX, checkY + 16);
        GL11.glEnd();

    }

    /**
     * Set the button's state
     * @param newChecked
     */
    public void setChecked(boolean newChecked) {
        // Setting the same value again does nothing and fires no event.
        if (checked != newChecked) {
            checked = newChecked;
            setChanged(true);
            fireGroupButtonChanged();
        }
    }

}
