/*
 * Builds the new-game window with one button per registered game mode, stacked 40 pixels apart.
 * Modes that are not unlocked get disabled buttons, and each button is wired to a listener that
 * starts its mode.
 */
package xap.features;

import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.opengl.GLFont;

import org.lwjgl.util.Color;

import xap.GameMode;
import xap.gui.CommandButton;
import xap.gui.Window;

/**
 * Chooses the game mode
 */
class Chooser extends Window {

	/**
	 * Constructor
	 * @throws Exception 
	 */
	Chooser() throws Exception {
		super("Choose Game Mode");
		
		createGUI();
	}
	
	/** 
	 * Create the stuff in the window
	 */
	void createGUI() throws Exception {
		int n = GameModeFeature.allGameModes.size();
		
		GLFont font = (GLFont) Resources.get("impact-plain-24.glfont");
		Color white = new Color(255, 255, 255);
		
		for (int i = 0; i < n; i ++) {
			// Walks the list backwards, so with three modes, row 0 (y = 0) shows the mode at index
			// 2.
			GameMode gameMode = (GameMode) GameModeFeature.allGameModes.get(n - i - 1);
			CommandButton cb = new CommandButton(gameMode.getDisplay());
			cb.pack().setLocation(50, i * 40).setWidth(150).setFont(font).setForegroundColor(white);
			cb.setEnabled(gameMode.isUnlocked());
			cb.addCommandButtonListener(new ModeSelectListener(this, gameMode));
			addChild(cb);
			// Focus goes to the previously chosen mode, or to the default mode when none has been
			// chosen yet.
			if (gameMode == GameModeFeature.lastChosenMode)
				cb.requestFocus();
			else if (GameModeFeature.lastChosenMode == null && gameMode.isDefault())
				cb.requestFocus();
		}
		pack();
		setWidth(250);
		setBorder(5, 15, 5, 5);
		centre();
	}
}
