/*
 * Shows hiscore tables for game modes, one at a time. createGUI asks every mode from
 * GameModeFeature for a hiscore component and skips modes that return null. For each remaining
 * mode it adds a selector button to a row and stacks the component in the same panel, hidden
 * unless it is the starting mode. A selector button hides the current component, shows its own and
 * retitles the window. The Close button closes the dialog.
 */
package xap.menu;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import xap.GameMode;
import xap.features.GameModeFeature;
import xap.gui.CommandButton;
import xap.gui.CommandButtonListener;
import xap.gui.Component;
import xap.gui.Panel;
import xap.gui.Window;

/**
 * Dialog showing hiscores
 */
public class HiScoreDialog extends Window {

	// Components
	private Panel hiScoresPanel;
	private Panel selectorPanel;
	private CommandButton okButton;
	/**
	 * Component now visible; a selector listener hides it before showing the chosen one and then
	 * replaces it.
	 */
	private Component currentDisplay;
	
	private final GameMode preferredMode;

	/**
	 * Event handler
	 */
	private class EventHandler implements CommandButtonListener {
		
		public boolean selected(CommandButton cb) {
			close();
			return false;
		}
	}
	
	private final EventHandler eventHandler = new EventHandler();
	
	private final ArrayList rows = new ArrayList();
	
	/**
	 * Constructor for HiScoreDialog.
	 * @param preferredMode the game mode whose hiscores are shown first, or null for the default mode
	 */
	public HiScoreDialog(GameMode preferredMode) throws Exception {
		super("Hiscores");
		this.preferredMode = preferredMode;
		createGUI();
		initEvents();
	}
	
	private void createGUI() throws Exception {
		setSize(600,430).setBorder(5,5,5,5).centre();
		hiScoresPanel = new Panel();
		selectorPanel = new Panel();
		okButton = new CommandButton("Close");
		
		addChild(hiScoresPanel);
		addChild(selectorPanel);
		addChild(okButton);
		
		// X 25 centres the 550-wide panel in the 600-wide window.
		hiScoresPanel.setSize(550, 300).setLocation(25, 40);
		
		// Add a little widget for each game mode
		List gameModes = GameModeFeature.getAllGameModes();
		int nextPos = 0;
		for (Iterator i=gameModes.iterator(); i.hasNext(); ) {
			final GameMode gameMode = (GameMode) i.next();
			final Component c = gameMode.getHiScoreComponent();
			if (c != null) {
				CommandButton button = new CommandButton(gameMode.getDisplay());
				button.addCommandButtonListener(new CommandButtonListener() {
					public boolean selected(CommandButton cb) {
						currentDisplay.setVisible(false);
						c.setVisible(true);
						setTitle(gameMode.getDisplay() + " Hiscores");
						currentDisplay = c;
						return false;
					}
				});
				selectorPanel.addChild(button);
				button.layout();
				button.setX(nextPos);
				// Buttons run left to right with 15-pixel gaps. With widths 80 and 90 they sit at
				// x 0 and 95, and the next one would go at 200.
				nextPos += button.getWidth()+15; 
				
				// Show the preferred mode first, or the default mode
				if ((preferredMode == null && gameMode.isDefault()) || (gameMode == preferredMode)) {
					currentDisplay = c;
					setTitle(gameMode.getDisplay()+" Hiscores");
					c.requestFocus();
					c.setVisible(true);
				} else {
					c.setVisible(false);
				}
				hiScoresPanel.addChild(c);
			}
		}
		
		// The selector row is packed to fit its buttons, then centred horizontally below the
		// hiscore panel.
		selectorPanel.pack().centre().setY(370).setClipped(false);
		
		// X 250 centres the 100-wide button in the 600-wide window: (600 - 100) / 2.
		okButton.pack().setWidth(100).setX(250);
		
	}
	
	private void initEvents() {
		okButton.addCommandButtonListener(eventHandler);
	}
}
