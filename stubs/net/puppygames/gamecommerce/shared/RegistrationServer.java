/*
 * Stand-in for the maker's registration (licence) server, which is not to be had: a small RMI
 * server on this machine that refuses every registration. Start it with
 *   java -cp target/classes net.puppygames.gamecommerce.shared.RegistrationServer [port]
 * which also binds the game-info stand-in (GameInfoServer) in the same registry; the game points
 * at both with -Dregistrationserver=127.0.0.1 -Dgameinfoserver=127.0.0.1 (add :port for a port
 * other than 1099).
 */
package net.puppygames.gamecommerce.shared;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

public class RegistrationServer extends UnicastRemoteObject implements RegistrationServerRemote {

	private static final long serialVersionUID = 1L;

	public RegistrationServer() throws RemoteException {
	}

	public RegistrationDetails register(String email, String authCode, String game, String version, String affiliate, Serializable configuration) throws RemoteException {
		System.out.println("Refused registration of " + game + " " + version + " for " + email);
		throw new RemoteException("Registration refused: this server issues no licences");
	}

	public static void main(String[] args) throws Exception {
		Registry registry = LocateRegistry.createRegistry(args.length > 0 ? Integer.parseInt(args[0]) : 1099);
		registry.rebind("registration", new RegistrationServer());
		registry.rebind("puppygames_gameinfo_server", new GameInfoServer());
		System.out.println("Registration and game-info server stand-ins running");
	}
}
