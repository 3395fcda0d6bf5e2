/*
 * Stand-in for the maker's commerce library (not to be had), written from this project's calls:
 * the remote interface of the game-info server, which collects the game-info logs.
 */
package net.puppygames.gamecommerce.shared;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

public interface GameInfoServerRemote extends Remote {

	/** Submit a list of GameInfo records */
	public void submit(List infos) throws RemoteException;

}
