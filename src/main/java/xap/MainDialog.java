package xap;

import com.shavenpuppy.jglib.sprites.Sprite;

import net.puppygames.gamecommerce.shared.RegistrationDetails;

import xap.gui.Component;

/**
 * The background dialog that holds the game panel and the main menu
 */
public interface MainDialog {

	/** Open the main menu */
	void openMainMenu();

	/** @return a sprite from the game's sprite engine */
	Sprite allocateSprite(Object owner);

	/** Shake the screen */
	void shake(int duration, int amplitude);

	/** The registration details have changed */
	void updateRegistrationDetails(RegistrationDetails details);

	/** @return true if no other dialog is in front */
	boolean isActive();

	/** @return the dialog itself */
	Component getComponent();
}
