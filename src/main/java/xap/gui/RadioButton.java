/*
 * Checkbox-style button whose checked state is kept exclusive through a ButtonGroup. The
 * constructor adds the button to its group and attaches a selection listener, so a click calls
 * setChecked(true). That call tells the group before updating this button's flag and firing a
 * group change. renderButton draws a 16-pixel square from one sprite sheet, choosing the cell by
 * checked and pressed state.
 */
package xap.gui;

import org.lwjgl.opengl.GL11;

/**
 * RadioButton
 */
public class RadioButton extends GroupButton {

	private final ButtonGroup group;

	private class EventHandler implements SelectionListener {

		/**
		 * Constructor for EventHandler.
		 */
		public EventHandler() {
			super();
		}

		/**
		 * @see xap.gui.SelectionListener#selected(Component)
		 */
		public boolean selected(Component src) {
			setChecked(true);
			// Returning false lets other selection listeners still receive the event.
			return false;	// Keep processing
		}

		/**
		 * @see xap.gui.SelectionListener#selectUp(Component)
		 */
		public boolean selectUp(Component src) {
			return false;	// Keep processing
		}

		/**
		 * @see xap.gui.SelectionListener#selectDown(Component)
		 */
		public boolean selectDown(Component src) {
			return false;	// Keep processing
		}

	}

	/**
	 * Constructor for RadioButton.
	 * @param text
	 * @param group
	 * @throws Exception
	 */
	public RadioButton(String text, ButtonGroup group) throws Exception {
		super(text);
		this.group = group;
		group.add(this);
		EventHandler eventHandler = new EventHandler();
		addSelectionListener(eventHandler);
	}

	/**
	 * @see xap.gui.GroupButton#renderButton()
	 */
	protected void renderButton() {
		radioButtonsTexture.render();
		GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
		setGLColor(255, 255, 255, 255);
		// Each cell is a quarter wide and half high; for example, checked and held down gives tx
		// 0.75.
		float tx = isChecked() ? 0.25f : 0.0f;
		float ty = 0.0f;
		tx += isSelectDown() ? 0.5f : 0.0f;

		if (hasFocus()) {
			GL11.glDisable(GL11.GL_SCISSOR_TEST);
		}
		GL11.glBegin(GL11.GL_QUADS);
		{
			GL11.glTexCoord2f(tx		  , ty+0.5f); GL11.glVertex2i(checkX 	, checkY);
			GL11.glTexCoord2f(tx+0.25f, ty+0.5f); GL11.glVertex2i(checkX+16, checkY);
			GL11.glTexCoord2f(tx+0.25f, ty			); GL11.glVertex2i(checkX+16, checkY+16);
			GL11.glTexCoord2f(tx			, ty			); GL11.glVertex2i(checkX 	, checkY+16);
		}
		GL11.glEnd();
	}

	/**
	 * @see xap.gui.GroupButton#setChecked(boolean)
	 */
	public void setChecked(boolean newChecked) {
		// Only checking notifies the group; unchecking affects this button alone.
		if (newChecked) {
			group.setChecked(this);
		}
		if (checked != newChecked) {
			checked = newChecked;
			setChanged(true);
		}
		// Fires even when already checked, but never on uncheck.
		if (newChecked) {
			fireGroupButtonChanged();
		}
	}

}
