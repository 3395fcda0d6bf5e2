package xap;

import java.io.Serializable;

/**
 * The demo limits of this installation. Set once, when the game is first installed, and kept in
 * the preferences; encode() names them to the game-info log, support and the purchase page.
 */
public class Configuration implements Serializable {

	public static final long serialVersionUID = 1L;

	/** Games allowed in the demo (0 = no limit) */
	private int maxGames;

	/** Seconds of play allowed in the demo (0 = no limit) */
	private int maxTime;

	/**
	 * Set this installation's limits
	 */
	public void init() {
		maxGames = 10;
		maxTime = 3600;
	}

	/**
	 * @return a short, URL-safe code for this configuration
	 */
	public String encode() {
		return maxGames + "-" + maxTime;
	}

	public int getMaxGames() {
		return maxGames;
	}

	public int getMaxTime() {
		return maxTime;
	}
}
