package xap.menu;

import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.opengl.GLFont;

import org.lwjgl.util.Color;

import xap.Game;
import xap.gui.Dialog;
import xap.gui.Label;

/**
 * The loading dialog displayed while a new game is started
 */
public class LoadingDialog extends Dialog {
	
	int tick;
	
	public LoadingDialog() throws Exception {
		super("Loading");
		Label label = new Label("Loading...");
		label.setFont( Resources.<GLFont>get("impact-plain-32.glfont") );
		label.setForegroundColor(new Color(255, 255, 255));
		label.layout().pack();
		addChild(label);
		pack();
		setBorder(50,20,50,20);
		setBackgroundColor(new Color(128,128,128,128));
		centre();
	}

	protected boolean doTick() {
		++tick;
		// Let the dialog be shown for one tick before starting the new game
		if (tick==1)
			return true;
		// Runs on the second tick. The dialog is closed in finally, so it closes even if starting
		// the game throws. The exception goes to Game.handleException.
		try {
			Game.getGameMode().doNewGame();
		} catch (Exception e) {
			Game.handleException(e);
		} finally {
			close();
		}
		return true;
	}
}
