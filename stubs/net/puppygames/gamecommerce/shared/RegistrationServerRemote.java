/*
 * Stand-in for the maker's commerce library (not to be had), written from this project's calls:
 * the remote interface of the registration (licence) server.
 */
package net.puppygames.gamecommerce.shared;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RegistrationServerRemote extends Remote {

	/** Register a copy of a game with an e-mail address and an authorisation code */
	public RegistrationDetails register(String email, String authCode, String game, String version, String affiliate, Serializable configuration) throws RemoteException;

}
