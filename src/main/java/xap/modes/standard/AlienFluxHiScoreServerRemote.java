package xap.modes.standard;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The remote interface of the hiscore server, looked up by StandardHiScoreServerResource.
 */
public interface AlienFluxHiScoreServerRemote extends Remote {

	/**
	 * Submit a table of hiscores
	 * @return false if the server refuses the table
	 */
	public boolean submitStandardHiScores(StandardHiScoreTable table) throws RemoteException;

}
