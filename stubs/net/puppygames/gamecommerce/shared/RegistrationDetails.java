/*
 * Stand-in for the maker's commerce library (not to be had), written from this project's calls:
 * a copy's registration. Only the maker's registration server can issue one, and its stand-in
 * (RegistrationServer) always refuses, so no licence is ever found and the game runs as the demo.
 */
package net.puppygames.gamecommerce.shared;

import java.io.Serializable;
import java.util.prefs.Preferences;

public class RegistrationDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String game;

	private RegistrationDetails(String game) {
		this.game = game;
	}

	/**
	 * Look for a valid stored registration of the game.
	 * @return the registration, or null if there is none; the stand-in can verify none, so it is always null
	 */
	public static RegistrationDetails checkRegistration(String game) {
		return null;
	}

	/** Store the registration in the user's preferences */
	public void toPreferences() {
		Preferences.userNodeForPackage(RegistrationDetails.class).putBoolean(game, true);
	}

	/** Remove the stored registration */
	public void deregister() {
		Preferences.userNodeForPackage(RegistrationDetails.class).remove(game);
	}
}
