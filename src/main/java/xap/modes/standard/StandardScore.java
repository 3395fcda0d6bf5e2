package xap.modes.standard;

import java.io.Serializable;

import net.puppygames.gamecommerce.shared.RegistrationDetails;

import xap.Score;

/**
 * A score in the standard game, with the counts the hiscore table shows. Time is counted in game
 * ticks; a score whose time is too short for the real time played, or that used cheats, is
 * invalid and not submitted online.
 */
public class StandardScore implements Score, Serializable {

	public static final long serialVersionUID = 1L;

	/** Who played (null in the demo) */
	private final RegistrationDetails registrationDetails;

	/** The game mode */
	private final int mode;

	private String name;
	private int score;
	private int level;
	private int time;
	private int shots;
	private int hits;
	private int rescues;
	private int style;
	private int fluffies;
	private int murders;
	private int bungles;
	private boolean invalid;

	/**
	 * Constructor
	 * @param registrationDetails the player's registration, or null
	 * @param mode the game mode
	 */
	public StandardScore(RegistrationDetails registrationDetails, int mode) {
		this.registrationDetails = registrationDetails;
		this.mode = mode;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addScore(int points) {
		score += points;
	}

	public int getScore() {
		return score;
	}

	/** Set the (0-based) level reached */
	public void setLevel(int level) {
		this.level = level;
	}

	/** Add game ticks played */
	public void addTime(int ticks) {
		time += ticks;
	}

	/** @return game ticks played */
	public int getTime() {
		return time;
	}

	/** A laser shot fired */
	public void incShots() {
		shots ++;
	}

	/** A laser shot hit a gidrah */
	public void incHits() {
		hits ++;
	}

	public void incRescues() {
		rescues ++;
	}

	public void incStyle() {
		style ++;
	}

	public void incFluffies() {
		fluffies ++;
	}

	public void incMurders() {
		murders ++;
	}

	public void incBungles() {
		bungles ++;
	}

	/** Mark this score as not fit for online submission */
	public void invalidate() {
		invalid = true;
	}

	public boolean isValid() {
		return !invalid;
	}

	/**
	 * @return the percentage of shots that hit
	 */
	int getAccuracy() {
		return shots == 0 ? 0 : Math.min(100, hits * 100 / shots);
	}

	/**
	 * Display this score at a rank
	 */
	void display(StandardHiScoreTable.Display display, int rank) {
		display.setHiScore(rank, name == null ? "" : name, score, level + 1, getAccuracy(), rescues, style, fluffies, murders, bungles);
	}

	public String toString() {
		return name + " " + score + " level " + (level + 1) + " mode " + mode + (registrationDetails == null ? "" : " " + registrationDetails) + (invalid ? " invalid" : "");
	}
}
