/*
 * Builds the title-screen menu from eight command buttons that share one listener. The listener
 * matches the pressed button by identity and then starts a game, opens a dialog or calls into
 * Game, passing any exception to Game.handleException. layoutButtons stacks only the visible
 * buttons, then sizes and centres the window. updateRegistrationDetails hides Register and Buy
 * once registration details exist and lays the menu out again.
 */
package xap.menu;

import net.puppygames.gamecommerce.shared.RegistrationDetails;

import xap.Game;
import xap.features.GameModeFeature;
import xap.gui.CommandButton;
import xap.gui.CommandButtonListener;
import xap.gui.Window;

/**
 * The title screen's menu
 */
public class MainMenu extends Window {

	/** The choices, top to bottom */
	private final CommandButton play = new CommandButton("Play"), options = new CommandButton("Options"),
		controls = new CommandButton("Controls"), hiscores = new CommandButton("Hi-scores"), help = new CommandButton("Help"),
		register = new CommandButton("Register"), buy = new CommandButton("Buy"), quit = new CommandButton("Quit");

	private final CommandButton[] buttons = {play, options, controls, hiscores, help, register, buy, quit};

	/**
	 * Each choice opens its screen
	 */
	private class EventHandler implements CommandButtonListener {
		public boolean selected(CommandButton cb) {
			try {
				if (cb == play) {
					GameModeFeature.beginNewGame();
				} else if (cb == options) {
					new OptionsDialog(Game.getOptions());
				} else if (cb == controls) {
					new ControlsDialog();
				} else if (cb == hiscores) {
					new HiScoreDialog(null).open();
				} else if (cb == help) {
					new HelpWindow();
				} else if (cb == register) {
					new RegisterWindow().open();
				} else if (cb == buy) {
					Game.buy();
				} else if (cb == quit) {
					Game.finish();
				}
			} catch (Exception e) {
				// Failures from any choice end here instead of escaping the listener.
				Game.handleException(e);
			}
			return false;
		}
	}

	/**
	 * C'tor
	 */
	public MainMenu() throws Exception {
		super(Game.GAME_TITLE);
		EventHandler eventHandler = new EventHandler();
		for (int i = 0; i < buttons.length; i ++) {
			buttons[i].addCommandButtonListener(eventHandler);
			addChild(buttons[i]);
		}
		layoutButtons();
	}

	/**
	 * Stack the visible buttons from the top, then size and centre the window
	 */
	private void layoutButtons() {
		int y = 0;
		// Walks the array backwards, so the last visible button gets y 0; if every button were 20
		// high, Quit would sit at 0, Buy at 25 and Play at 175.
		for (int i = buttons.length; -- i >= 0; ) {
			if (buttons[i].isVisible()) {
				buttons[i].pack().setWidth(200).setLocation(0, y);
				y += buttons[i].getHeight() + 5;
			}
		}
		pack();
		setBorder(10, 10, 10, 10);
		// Centring comes after pack so the window is centred at its new size.
		centre();
	}

	/**
	 * A registered game offers neither Buy nor Register
	 */
	public void updateRegistrationDetails(RegistrationDetails details) {
		register.setVisible(details == null);
		buy.setVisible(details == null);
		// Re-laying out closes the gap left by hidden buttons, since layoutButtons skips invisible
		// ones.
		layoutButtons();
	}
}
