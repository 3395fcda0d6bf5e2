package xap.menu;

import org.lwjgl.util.Rectangle;

import xap.Game;
import xap.gui.Interface;
import xap.gui.OKCancelListener;
import xap.gui.OKCancelPanel;
import xap.gui.TextArea;
import xap.gui.Window;

/**
 * The demo's nag: offers to buy the game, or to go on with the given button
 */
public class NagWindow extends Window {

	/**
	 * C'tor
	 * @param title what has happened, shown as the title
	 * @param cancelText the text of the button that goes on
	 * @param listener told of the choice once the window has acted on it, or null
	 */
	public NagWindow(String title, String cancelText, final OKCancelListener listener) throws Exception {
		super(title);
		TextArea text = new TextArea();
		OKCancelPanel buttons = new OKCancelPanel("Buy now!", cancelText);
		addChild(text);
		addChild(buttons);
		// As wide as the title, so that it shows whole
		text.setWidth(Math.max(400, Interface.getWindowTitleFont().getFont().getStringBounds(title, 0, title.length(), new Rectangle()).getWidth() + 10));
		text.setText("You are playing the demo of " + Game.GAME_TITLE + ". Buy the full game for " + Game.GAME_PRICE
			+ " to play every level and every game mode.");
		text.layout();
		text.setLocation(0, buttons.getHeight() + 20);
		buttons.addOkCancelListener(new OKCancelListener() {
			public void okClicked() {
				close();
				if (listener != null) {
					listener.okClicked();
				}
				Game.buy();
			}

			public void cancelClicked() {
				close();
				if (listener != null) {
					listener.cancelClicked();
				}
			}
		});
		pack();
		setBorder(5, 5, 5, 5);
		centre();
	}
}
