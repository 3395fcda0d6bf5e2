package xap;

import java.io.Serializable;
import java.util.Random;

/**
 * The demo limits of this installation. Chosen once, when the game is first installed, from a few
 * variants, and kept in the preferences; encode() names the variant to the registration server and
 * the purchase page.
 */
public class Configuration implements Serializable {

	public static final long serialVersionUID = 1L;

	/** The variants: number of games, seconds of play */
	private static final int[][] VARIANTS = {{10, 3600}, {15, 3600}, {10, 5400}};

	/** The variant chosen */
	private int variant;

	/** Games allowed in the demo (0 = no limit) */
	private int maxGames;

	/** Seconds of play allowed in the demo (0 = no limit) */
	private int maxTime;

	/**
	 * C'tor
	 */
	public Configuration() {
	}

	/**
	 * Choose this installation's variant
	 */
	public void init() {
		variant = new Random().nextInt(VARIANTS.length);
		maxGames = VARIANTS[variant][0];
		maxTime = VARIANTS[variant][1];
	}

	/**
	 * @return a short, URL-safe code for this configuration
	 */
	public String encode() {
		return variant + "-" + maxGames + "-" + maxTime;
	}

	public int getMaxGames() {
		return maxGames;
	}

	public int getMaxTime() {
		return maxTime;
	}
}
