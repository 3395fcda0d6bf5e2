/*
 * Runs the end-of-game hiscore flow for StandardGameModeFeature. The constructor decides whether
 * to ask about online submission. submitLocal then offers the score to the local table and may
 * open a name-entry window, which saves the table when it closes. maybeSubmitRemote sends the
 * table on a background thread and hands off to maybeDisplayscores. Because the message box and
 * name window respond later through callbacks, each step continues the chain from inside a
 * callback, and the three flags carry decisions between steps.
 */
package xap.modes.standard;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import xap.Game;
import xap.gui.CheckBox;
import xap.gui.MessageBox;
import xap.gui.MessageBoxListener;
import xap.menu.EnterNameWindow;
import xap.menu.HiScoreDialog;

/**
 * Submit a hiscore that may happen to be a winner
 */
class Submission {

	/**
	 * Set by an online-submit choice, or later by a local table entry, since either needs a name.
	 */
	boolean askForName;      // Whether we know the name to use
    boolean submitRemote;    // Whether we want to submit remotely
    boolean localscore;      // Whether we've got a local high score 
    final StandardGameModeFeature feature;

    /**
     * Construct the submission proxy
     */
    Submission(StandardGameModeFeature feature) {
        this.feature = feature;
        askForName = false;
        submitRemote = false;
        localscore = false;
        if (Game.isRegistered()) {
            // Check for registered version
            if (Game.getOptions().getAskUseInternet() && feature.score.isValid()) {
            
                // New technology
            	try {
                	final CheckBox dontAskCheckBox = new CheckBox("Don't ask me again (change this back in Options screen)");
                	dontAskCheckBox.pack();
                    new MessageBox ("Online scores", "Would you like to submit your score to the online score server? (Please ensure you have a connection to the internet first)",
                            dontAskCheckBox,
                            0, 3,
                            new MessageBoxListener() {
                                public void messageBoxChoiceMade(MessageBox mbox, int choice) {
                                    // Choice 2 is the only answer that enables remote submission;
                                    // every other choice leaves both flags false.
                                    if (choice == 2) {
                                    	askForName = true;
                                    	submitRemote = true;
                                    }
                                    // Ticking the box makes the answer permanent: asking stops and
                                    // the internet option is saved as submitRemote's current
                                    // value, so declining stores false.
                                    if (dontAskCheckBox.isChecked()) {
                                    	Game.getOptions().setAskUseInternet(false);
                                    	Game.getOptions().setUseInternet(submitRemote);
                                    	Game.saveOptions();
                                    }
                                    // Local submission follows every answer, so the score always
                                    // reaches the local table once the box is dismissed.
                                    submitLocal();
                                }
                            }).open();
                } catch (Exception e) {
                	// If the box cannot be built or opened, the flow still continues locally with
                	// submitRemote left false.
                	Game.handleException(e);
                    submitLocal();
                }
            } else {
                // Old technology
                submitRemote = Game.getOptions().getUseInternet() && feature.score.isValid();
                // Without a prompt, the saved internet option alone decides remote submission.
                submitLocal();
            }
        } else {
            // Unregistered version
            submitLocal();
        }
    }
    
    /**
     * Submit local
     */
    void submitLocal() {
        // Check local scores

        try {
            // submit reports whether the score entered the local table; the |= keeps a true
            // already set by the online choice.
            localscore = Submission.this.feature.hiscores.submit(Submission.this.feature.score);
            askForName |= localscore;
            if (askForName) {
                new EnterNameWindow(Submission.this.feature.score) {

                    // Saving and the remote step wait until the window closes, so both the saved
                    // and the submitted table hold the entered name.
                    public void close() {
                        super.close ();

                        // Save the new high scores
                        if (localscore) {
                            FileOutputStream fos = null;
                            BufferedOutputStream bos = null;
                            ObjectOutputStream oos = null;
                            try {
                                // Overwrites the same file doCreate reads back, with the whole
                                // serialized table.
                                fos = new FileOutputStream (Submission.this.feature.hiscoreFile);
                                bos = new BufferedOutputStream(fos);
                                oos = new ObjectOutputStream(bos);
                                oos.writeObject(Submission.this.feature.hiscores);
                                oos.flush();
                            } catch (Exception e1) {
                            	Game.handleException(e1);
                            } finally {
                                // Streams close outermost first, and each close failure is ignored
                                // so the later closes still run.
                                try {
                                    if (oos != null) {
                                        oos.close();
                                    }
                                } catch (Exception e2) {
                                    // OK to ignore
                                }
                                try {
                                    if (bos != null) {
                                        bos.close();
                                    }
                                } catch (Exception e2) {
                                    // OK to ignore
                                }
                                try {
                                    if (fos != null) {
                                        fos.close();
                                    }
                                } catch (Exception e2) {
                                    // OK to ignore
                                }
                            }                                             
                        }
                        
                        // Maybe submit remote
                        maybeSubmitRemote();
                    }

                }.open();
            } else {
                maybeSubmitRemote();
            }
        } catch (Exception e) {
        	Game.handleException(e);
        }
    }
    
    void maybeSubmitRemote() {
        
        // Remote submission is skipped when not chosen, the score is invalid, or the name is null
        // or blank, but the local dialog can still appear.
        if (!submitRemote || !feature.score.isValid() || feature.score.getName() == null || feature.score.getName().trim().equals("")) {
        	maybeDisplayscores();
        } else {
                
            new Thread () {

                {
                    // A daemon thread cannot keep the JVM alive if the network call hangs at exit.
                    setDaemon(true);
                }

                public void run() {
                	try {
                    	if (!StandardHiScoreServerResource.submitHiScores (Submission.this.feature.hiscores)) {
                    		// A false result from the server deregisters the game.
                    		Game.getRegistrationDetails().deregister();
                    	}
                    } catch (Throwable t) {
                    	System.out.println ("Failed to submit score:");
                    	t.printStackTrace();
                    }
                }

            }.start();
            
            // The dialog opens without waiting for the upload to finish.
            maybeDisplayscores();
        }
    }
    
    void maybeDisplayscores () {
        // Only a score that entered the local table shows the dialog.
        if (localscore) {
            try {
                new HiScoreDialog(feature).open();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
}
