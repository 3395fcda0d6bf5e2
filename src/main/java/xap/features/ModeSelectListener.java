/*
 * Handles a press on one chooser button: it closes the chooser, starts a new game in that button's
 * mode, then records the mode so the next chooser focuses it.
 */
package xap.features;

import xap.Game;
import xap.GameMode;
import xap.gui.CommandButton;
import xap.gui.CommandButtonListener;

final class ModeSelectListener implements CommandButtonListener {
	final Chooser chooser;
	private final GameMode gameMode;

	ModeSelectListener(Chooser chooser, GameMode mode) {
		this.chooser = chooser;
		gameMode = mode;
	}

	/**
	 * Selected
	 */
	public boolean selected(CommandButton cb) {
		chooser.close();
		Game.beginNewGame(gameMode);
		GameModeFeature.lastChosenMode = gameMode;
		return false;
	}
}
