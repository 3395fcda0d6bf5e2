package xap;

import com.shavenpuppy.jglib.util.BrowserControl;

/**
 * Sends the player to the support page
 */
public class Support {

	private Support() {
	}

	/**
	 * Open the support web page for the given reason when the game exits (like Game.buy(), so it
	 * works on the way out too).
	 * @param reason e.g. "crash" or "opengl"
	 */
	public static void doSupport(final String reason) {
		try {
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					try {
						BrowserControl.openURL("http://" + Game.WEBSITE + "/support/?reason=" + reason + "&game=" + Game.GAME_TITLE.replace(' ', '+')
							+ "&version=" + Game.GAME_VERSION + "&configuration=" + Game.getConfiguration().encode()
							+ "&installation=" + Game.getInstallation());
					} catch (Exception e) {
						e.printStackTrace(System.err);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}
}
