/*
 * Stand-in for the maker's commerce library (not to be had), written from this project's calls:
 * a serializable record of one run of the game, kept in the game-info log.
 */
package net.puppygames.gamecommerce.shared;

import java.io.Serializable;

public class GameInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String title, version, affiliate, adapter, driver, configuration;
	private final long installation;
	private final boolean badExit;
	private String glVendor, glRenderer, glVersion, glDriver;
	private RegistrationDetails registrationDetails;
	private int gamesBegun;
	private int timePlayed;

	public GameInfo(String title, String version, String affiliate, long installation, boolean badExit, String adapter, String driver, String configuration) {
		this.title = title;
		this.version = version;
		this.affiliate = affiliate;
		this.installation = installation;
		this.badExit = badExit;
		this.adapter = adapter;
		this.driver = driver;
		this.configuration = configuration;
	}

	public void update(String glVendor, String glRenderer, String glVersion, String glDriver, RegistrationDetails registrationDetails) {
		this.glVendor = glVendor;
		this.glRenderer = glRenderer;
		this.glVersion = glVersion;
		this.glDriver = glDriver;
		this.registrationDetails = registrationDetails;
	}

	public void onNewGame() {
		gamesBegun ++;
	}

	public void addTime(int time) {
		timePlayed += time;
	}

	public String toString() {
		return title + " " + version + " [" + affiliate + ", installed " + installation + (badExit ? ", bad exit" : "") + ", " + adapter + " " + driver + ", "
			+ glVendor + " " + glRenderer + " " + glVersion + " " + glDriver + ", " + configuration + ", " + (registrationDetails == null ? "unregistered" : "registered")
			+ ", games " + gamesBegun + ", time " + timePlayed + "]";
	}
}
