package xap.gui;

/**
 * Hears keys on a component. key is an LWJGL Keyboard.KEY_ code. Returning true consumes the event.
 */
public interface KeyboardListener {

	public boolean keyDown(Component src, int key);

	public boolean keyUp(Component src, int key);

	public boolean keyTyped(Component src, int key);
}
