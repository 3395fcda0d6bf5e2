package xap.gui;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A screen opened from the menu takes the input, and closing it gives it back to the menu.
 */
public class InterfaceTest {

	@Test
	public void theTopDialogIsActiveUntilItCloses() {
		Interface.cleanup();
		Dialog menu = new Dialog("menu"), screen = new Dialog("screen");
		menu.open();
		assertTrue(menu.isActive());
		screen.open();
		assertTrue(screen.isActive());
		assertFalse(menu.isActive());
		screen.close();
		assertFalse(screen.isVisible());
		assertTrue(menu.isActive());
		screen.open();
		assertTrue(screen.isActive());
		Interface.cleanup();
	}

	/** "Registration Failed" is opened by the registration window's tick: it must be laid out (ticked) before it is drawn */
	@Test
	public void aDialogOpenedByAnothersTickIsTickedInTheSameFrame() {
		Interface.cleanup();
		final Dialog[] popup = new Dialog[1];
		final boolean[] ticked = new boolean[1];
		new Dialog("registration") {
			protected boolean doTick() {
				if (popup[0] == null) {
					popup[0] = new Dialog("failed") {
						protected boolean doTick() {
							ticked[0] = true;
							return super.doTick();
						}
					};
					popup[0].open();
				}
				return super.doTick();
			}
		}.open();
		Interface.tick();
		assertTrue(ticked[0]);
		Interface.cleanup();
	}
}
