/*
 * Stand-in for the maker's game-info server, which is not to be had: it takes the game-info logs
 * that the game submits at exit and prints each record. RegistrationServer's main binds it in the
 * same registry as the registration stand-in; point the game at it with -Dgameinfoserver=127.0.0.1.
 */
package net.puppygames.gamecommerce.shared;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;

public class GameInfoServer extends UnicastRemoteObject implements GameInfoServerRemote {

	private static final long serialVersionUID = 1L;

	public GameInfoServer() throws RemoteException {
	}

	public void submit(List infos) throws RemoteException {
		for (Object info : infos) {
			System.out.println("Game info: " + info);
		}
	}
}
