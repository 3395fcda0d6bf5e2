/*
 * Collects an e-mail address and an authorisation code, registers them with a remote registration
 * server over Java RMI on a background thread, and reports the result. The OK button stays
 * disabled until both fields have acceptable lengths. The worker thread and the UI share only the
 * synchronized phase value: the thread moves it to WAITING, then SUCCESS or FAILURE, and doTick
 * polls it on each tick to open the matching message box and reset it to NORMAL. Closing the
 * window, by any route, opens a help window the first time it happens for the user.
 */
package xap.menu;

import java.rmi.Naming;
import java.util.prefs.Preferences;

import net.puppygames.gamecommerce.shared.RegistrationDetails;
import net.puppygames.gamecommerce.shared.RegistrationServerRemote;

import xap.Game;
import xap.gui.Editor;
import xap.gui.EditorListener;
import xap.gui.Label;
import xap.gui.MessageBox;
import xap.gui.MessageBoxListener;
import xap.gui.OKCancelListener;
import xap.gui.OKCancelPanel;
import xap.gui.TextArea;
import xap.gui.TextField;
import xap.gui.Window;

/**
 * A window for registering the game online
 */
public class RegisterWindow extends Window {
	
	// GUI components
	private TextArea instructions;
	private Label emailLabel;
	private TextField emailTextField;
	private Label authCode;
	private TextField authCodeTextField;
	
	private OKCancelPanel okCancelPanel;

	// State
	private int phase;
	private static final int NORMAL = 0;
	private static final int WAITING = 1;
	private static final int SUCCESS = 2;
	private static final int FAILURE = 3;
	private static final int CANCELLED = 4;
	
    private class EventHandler implements OKCancelListener, EditorListener {
    	EventHandler() {
    		super();
    	}
    	
		public void cancelClicked() {
			close();
    	}
		
		public void okClicked() {
			try {
				doRegistration();
			} catch (Exception e) {
				Game.handleException(e);
			}
    	}

		public boolean editChanged(Editor source, int key) {
			// Re-checks the field lengths on each key, so OK enables as soon as both fields are
			// valid.
			enableControls();
			return false;
		}
    	
	}
    private final EventHandler eventHandler = new EventHandler();
    
    /**
     * Constructor
     * @throws Exception
     */
	public RegisterWindow() throws Exception {
		super("Registration");
		
		createGUI();

		initEvents();
	}
		
	private void createGUI() throws Exception {
		instructions = new TextArea("This copy of Alien Flux is not yet registered. If you have purchased the full version, you need to register on-line with Northwind Studio. Please ensure that you are connected to the internet and enter your e-mail address and the authorisation code that was sent to you when you purchased Alien Flux.");
		emailLabel = new Label("Your e-mail address");
		emailTextField = new TextField(64);

		authCode = new Label("Your authorisation code");
		authCodeTextField = new TextField(14);

		okCancelPanel = new OKCancelPanel("OK", "I haven't bought Alien Flux yet!");
		
		addChild(instructions);
		addChild(emailLabel);
		addChild(emailTextField);
		addChild(authCode);
		addChild(authCodeTextField);
		
		// Right-align the labels
		emailLabel.setAlignment(2);
		authCode.setAlignment(2);
		authCode.pack();
		emailLabel.pack();
		
		// Both labels take the wider label's width, so the text fields, placed at that width plus
		// 5, line up.
		int w = Math.max(authCode.getWidth(), emailLabel.getWidth());
		authCode.setWidth(w);
		emailLabel.setWidth(w);
		
		emailTextField.pack().setWidth(250);
		authCodeTextField.pack().setWidth(250);
		
		authCode.setLocation(0, okCancelPanel.getY() + 60);
		emailLabel.setLocation(0, authCode.getY() + authCode.getHeight() + 5);
		authCodeTextField.setLocation(authCode.getWidth() + 5, authCode.getY());
		emailTextField.setLocation(emailLabel.getWidth() + 5, emailLabel.getY());
		
		pack();
		
		// The instructions take the width the first pack() produced, so this must follow it; the
		// area is then laid out at that width and placed after the e-mail row.
		instructions.setWidth(this.getWidth()).layout();
		instructions.setLocation(0, emailLabel.getY() + emailLabel.getHeight() + 5);
		layout();

		pack();
		
		// The OK/Cancel panel is added only after the other widgets are sized.
		addChild(okCancelPanel);
		okCancelPanel.layout();
		
		pack();
		
		setBorder(5, 5, 5, 5);
		
		centre();
	}
	
	private void initEvents() {
		emailTextField.addEditorListener(eventHandler);
		authCodeTextField.addEditorListener(eventHandler);
		
		okCancelPanel.addOkCancelListener(eventHandler);
		
		// Run once here so OK starts disabled while both fields are empty.
		enableControls();
	}
	
	private void enableControls() {
		// The code must be exactly 14 characters and the address at least 6; the text is not
		// trimmed here, although it is trimmed before sending.
		okCancelPanel.setOKEnabled(authCodeTextField.getText().length() == 14 && emailTextField.getText().length() > 5);
	}
	
	private void doRegistration() throws Exception {
		final MessageBox mbox = new MessageBox("Registering", "Please wait while Alien Flux contacts the registration server and downloads your registration. This will take less than a minute.", 0, 1, null);
		// Dismissing the wait box resets the phase to NORMAL, which makes setPhase drop a later
		// FAILURE so no failure box follows; a later SUCCESS is still shown.
		mbox.setMessageBoxListener(new MessageBoxListener() {
			public void messageBoxChoiceMade(MessageBox source, int choice) {
				setPhase(NORMAL);
			}
		});
		
		mbox.open();

		new Thread() {
			{
				setDaemon(true);
				setPriority(Thread.NORM_PRIORITY + 1);
			}
			public void run() {
				try {
					setPhase(WAITING);
					System.out.println("Looking up remote registration server");
					
					// The host comes from the registrationserver system property, with a built-in
					// default, and the remote object is bound under /registration.
					RegistrationServerRemote server = (RegistrationServerRemote) Naming.lookup("//" + System.getProperty("registrationserver", "203.0.113.10") + "/registration");

					System.out.println("Performing registration");
					RegistrationDetails registrationDetails = server.register(emailTextField.getText().trim(), authCodeTextField.getText().trim(), "Alien Flux", "1.6", Game.getAffiliate(), Game.getConfiguration());							
					System.out.println("Success");
					
					// The result reaches the UI only through the phase; doTick shows the outcome
					// on its next tick.
					mbox.close();
					Game.setRegistrationDetails(registrationDetails);
					setPhase(SUCCESS);
				} catch (Exception e) {
					mbox.close();
					
					e.printStackTrace();

					setPhase(FAILURE);
				}
			}
		}.start();
	}

	private synchronized void setPhase(int newPhase) {
		// A FAILURE arriving while the phase is NORMAL or CANCELLED is dropped; e.g. after the
		// wait box was dismissed (NORMAL), a failed thread leaves the phase unchanged and no error
		// box appears.
		if ((phase == NORMAL || phase == CANCELLED) && newPhase == FAILURE) return;
		phase = newPhase;
	}
	
	private synchronized int getPhase() {
		return phase;
	}

	protected boolean doTick() {
		super.doTick();
		
		// Polls the phase set by the registration thread; SUCCESS and FAILURE are reset to NORMAL
		// before their box opens, so each result is shown once.
		switch (getPhase()) {
		case NORMAL:
		case WAITING:
			break;
		case SUCCESS:
			setPhase(NORMAL);
			try {
				new MessageBox("Registration Success", "Congratulations! Your copy of Alien Flux has been successfully registered to you. You should now remain online if you wish to use the online hiscore server. Enjoy the game!", 0, 0, new MessageBoxListener() {
					public void messageBoxChoiceMade(MessageBox source, int choice) {
						// Acknowledging success closes this window, which also runs the first-time
						// help check in close().
						close();
					}
				}).open();
			} catch (Exception e) {
				Game.handleException(e);
			}
			break;
		case FAILURE:
			setPhase(NORMAL);

			try {
				new MessageBox("Registration Failed", "Your registration didn't work for some reason! Please try again and carefully check your typing, or contact support@northwind.example and ask for help.", 0, 0, null).open();
			} catch (Exception e) {
				Game.handleException(e);
			}
			break;
		default:
			assert false;
		}
		return true;
	}
    
	static Class windowClass;
	static Class gameClass;
    public void close() {
    	super.close();

    	// The Class object for xap.Game is looked up by name once and cached in gameClass; a
    	// missing class is rethrown as NoClassDefFoundError.
    	Class c = gameClass;
    	if (c == null) {
    		try {
    			c = Class.forName("xap.Game");
    		} catch (ClassNotFoundException e) {
    			throw new NoClassDefFoundError(e.getMessage());
    		}
    		gameClass = c;
    	}
    
		// The flag lives in the user preferences node for the xap package, so the help window
		// opens only on the first close, across runs; the flag is written before the window is
		// opened.
		Preferences prefs = Preferences.userNodeForPackage(c);
		if (!prefs.getBoolean("helpshown", false)) {
			prefs.putBoolean("helpshown", true);
	
			try {
				new HelpWindow().open();
			} catch (Exception e) {
				Game.handleException(e);
			}
		}
    }
}
