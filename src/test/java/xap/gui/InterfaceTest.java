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
}
