package xap;

import com.shavenpuppy.jglib.sprites.Sprite;

import xap.gui.Component;

/**
 * The panel in which the game is played
 */
public interface GamePanel {

	/** @return the panel itself */
	Component getComponent();

	/** @return a sprite from the battle zone's sprite engine */
	Sprite allocateSprite(Object owner);

	/** Shake the screen */
	void shake(int duration, int magnitude);
}
