/*
 * Holds the address of a remote hiscore server and submits hiscore tables to it over RMI.
 * Registering the resource publishes it in a static field, which the static submitHiScores method
 * relies on. That method creates the resource on demand, which triggers the registry lookup. It
 * then forwards the table to the server.
 */
package xap.modes.standard;

import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.Resource.Loader;
import com.shavenpuppy.jglib.util.XMLUtil;

import java.rmi.Naming;
import java.rmi.RemoteException;

import org.w3c.dom.Element;

/**
 * HiScore server resource.
 */
public final class StandardHiScoreServerResource extends Resource {
	
	public static final long serialVersionUID = 1L;
	
	private static StandardHiScoreServerResource hiScoreServer;
	
	/** Hiscore server host */
	private String host;
	
	/** Remote hiscore server */
	private transient AlienFluxHiScoreServerRemote server;
	
	/**
	 * @see com.shavenpuppy.jglib.Resource#register()
	 */
	public void register() {
		super.register();
		// submitHiScores reads this field, so a registered instance must exist before any
		// submission.
		StandardHiScoreServerResource.hiScoreServer = this;
	}
	
	/**
	 * @see com.shavenpuppy.jglib.Resource#deregister()
	 */
	public void deregister() {
		super.deregister();
		StandardHiScoreServerResource.hiScoreServer = null;
	}

	/**
	 * @see com.shavenpuppy.jglib.Resource#doCreate()
	 */
	protected void doCreate() throws Exception {
		super.doCreate();
		try {
			// The host value comes from the "host" attribute read in load.
			server = (AlienFluxHiScoreServerRemote) Naming.lookup("rmi://" + host + "/" + "alienflux_hiscoreserver");
		} catch (Exception e) {
			// If the lookup fails, server stays null, and submitHiScores then returns false.
			e.printStackTrace();
		} 
	}

	/**
	 * @see com.shavenpuppy.jglib.Resource#load(org.w3c.dom.Element, com.shavenpuppy.jglib.Resource.Loader)
	 */
	public void load(Element element, Loader loader) throws Exception {
		super.load(element, loader);
		host = XMLUtil.getString(element, "host");
	}
	
	/**
	 * Being synchronized keeps concurrent submissions from racing on lazy creation and on
	 * destruction.
	 */
	public static synchronized boolean submitHiScores(StandardHiScoreTable score) throws Exception {
		try {
			if (!hiScoreServer.isCreated()) {
				hiScoreServer.create();
			}
			
			if (hiScoreServer.server == null) {
				return false;
			}
			
			System.out.println("Submitting hiscore " + score);
			return hiScoreServer.server.submitStandardHiScores(score);
		} catch (RemoteException e) {
			// Destroying the resource after a remote failure lets the next call's isCreated check
			// repeat the lookup.
			hiScoreServer.destroy();
			throw e;
		}
	}

}
