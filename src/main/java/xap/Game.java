/*
 * Runs the whole game from static state: main reads or creates the stored affiliate, configuration
 * and installation id, sends console output to log files, then calls init to build sound, the
 * display, resources, the interface and the main dialog before entering a per-frame loop that
 * ticks and renders the interface, reads hot keys and tracks frame rate until finished is set.
 * phase moves from TITLE_SCREEN to PLAY_GAME in beginNewGame and back in endGame, and the current
 * GameMode receives level and game-over calls meanwhile. setOptions can set reInitialise, which
 * makes the loop tear everything down and call init again. close releases devices, clears the
 * crash flag and, when asked, merges session info into a log that is submitted over RMI or saved
 * for later.
 */
package xap;

import com.shavenpuppy.jglib.MultiBuffer;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.openal.ALBuffer;
import com.shavenpuppy.jglib.opengl.GLFrustum;
import com.shavenpuppy.jglib.opengl.nvidia.NvidiaInitializer;
import com.shavenpuppy.jglib.sound.OggVorbis;
import com.shavenpuppy.jglib.sound.SoundEffect;
import com.shavenpuppy.jglib.sound.SoundPlayer;
import com.shavenpuppy.jglib.sprites.Sprite;
import com.shavenpuppy.jglib.util.BrowserControl;
import com.shavenpuppy.jglib.util.CheckOnline;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.vector.Vector3i;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.rmi.Naming;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.prefs.Preferences;

import net.puppygames.gamecommerce.shared.GameInfo;
import net.puppygames.gamecommerce.shared.GameInfoServerRemote;
import net.puppygames.gamecommerce.shared.RegistrationDetails;

import org.lwjgl.Sys;
import org.lwjgl.input.Controllers;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.glu.GLU;
import org.lwjgl.util.Timer;

import xap.features.BackgroundFeature;
import xap.features.GamePanelFeature;
import xap.features.GidrahFeature;
import xap.features.MainDialogFeature;
import xap.features.PlayerFeature;
import xap.features.PowerupFeature;
import xap.features.SpecialEffectFeature;
import xap.gui.ConsoleListener;
import xap.gui.Interface;
import xap.gui.MessageBox;
import xap.gui.MessageBoxListener;
import xap.menu.LoadingDialog;
import xap.menu.NagWindow;
import xap.particles.PointParticleFeature;

/**
 * Alien Flux main game class
 */
public final class Game {

	static {
		// Set up locale
		try {
			// This static block comes before the one that builds fmt, so the DecimalFormat created
			// there picks up English symbols, with a dot as the decimal separator whatever the
			// system locale is.
			Locale.setDefault(Locale.ENGLISH);
		} catch (Exception e) {
			// Ignore
		}
	}
	
	/*
	 * Some basic data about the game
	 */
	/** Email address */
	public static final String EMAIL_ADDRESS = "support@examplestudios.example";

	/** Website */
	public static final String WEBSITE = "www.examplestudios.example";

	/** The name of the game */
	public static final String GAME_TITLE = "Alien Flux";

	/** The version string */
	public static final String GAME_VERSION = "1.6";

	/** The price */
	public static final String GAME_PRICE = "USD19.95 / EUR19.95 / GBP14.95";
	
	/** The default affiliate ID, which may be overridden by the "affiliate" system property */
	private static final String DEFAULT_AFFILIATE = System.getProperty("affiliate", "examplestudios");

	/** Debug mode */
	public static final boolean DEBUG = false;
	
	/**
	 * Boolean.getBoolean is true only when the xap.windowed property equals "true", ignoring case.
	 * init also sets this to true when a full-screen mode cannot be set, and it stays true for
	 * every later reinitialisation.
	 */
	private static boolean windowed = Boolean.getBoolean("xap.windowed");
	
	/** If we're registered */
	private static final boolean REGISTERED = false;

	/** If the game is running */
	private static boolean running = false;
	
	/** If the game is registered */
	private static boolean registered = false;
	
	/** Some preferences */
	private static final Preferences PREFS = Preferences.userNodeForPackage(Game.class);
	
	/** Installation */
	private static long installation;

	/** If the directory prefix exists */
	private static boolean dirPrefixExists;
	
	/** The prefix for all directories */
	private static String dirPrefix;

	static {
		// Load or create installation ID
		installation = PREFS.getLong("installation", 0L);
		// Zero marks an id that has not been stored yet. A new id is drawn from [0,
		// Long.MAX_VALUE) and saved, so later runs reuse it in GameInfo and in the purchase URL.
		if (installation == 0L) {
			installation = (long) (Math.random() * Long.MAX_VALUE);
			PREFS.putLong("installation", installation);
		}
		
		// The workdir property overrides the default folder name. For example, with a home of
		// /home/u on a non-Mac system the default is /home/u/Alien Flux 1.6.
		File settingsDir = new File(System.getProperty("workdir", getSettingsDir() + File.separator + "Alien Flux" + ' ' + GAME_VERSION));
		if (!settingsDir.exists()) {
			// File.mkdir creates only the last path component and returns false if it cannot, so
			// dirPrefixExists is false when the folder is missing and could not be made.
			dirPrefixExists = settingsDir.mkdir();
		} else {
			dirPrefixExists = true;
		}

		// When the game folder is unavailable, files go straight into the settings directory. This
		// block must stay above OPTIONS_FILE, BINDINGS_FILE, GAMEINFO_FILE and the log paths,
		// because static fields are initialised in textual order; otherwise they would be built
		// from a null dirPrefix.
		dirPrefix = dirPrefixExists ? System.getProperty("workdir", getSettingsDir() + File.separator + "Alien Flux" + ' ' + GAME_VERSION) + File.separator : getSettingsDir() + File.separator;
	}

	/** If we're cheap */
	public static boolean CHEAPASS = false;

	/** The resources */
	private static final String RESOURCES_FILE = "/resources.dat";
	
	/** The options */
	private static final String OPTIONS_FILE = dirPrefix + "options.dat";
	
	/** The key bindings */
	private static final String BINDINGS_FILE = dirPrefix + "bindings.dat";
	
	/** The log file */
	private static final String GAMEINFO_FILE = dirPrefix + "log2.dat";
	
	/** The affiliate code */
	private static String affiliate;
	
	/** The width, in pixels */
	public static final int WIDTH = 800;

	/** The height, in pixels */
	public static final int HEIGHT = 600;
	
	/** The maximum size of the logfile */
	private static final int MAX_LOGFILE_LENGTH = 65536;
	
	/** The logfile */
	private static final String LOGFILE = dirPrefix + GAME_TITLE + ".log";

	/** The error logfile */
	private static final String ERRLOGFILE = dirPrefix + GAME_TITLE + "_err.log";

	/** The options */
	private static Options options = null;

	/** Game Info */
	private static GameInfo gameInfo;
	
	/** If we've shown the splash screen or not */
	private static boolean splashShown = false;

	/** The dimensions */
	private static int width, height;

	/** Number formatter */
	public static NumberFormat fmt;
	static {
		// The number format always shows exactly one decimal place and no grouping: 1234.56
		// formats as "1234.6" and 3 as "3.0".
		try {
			fmt = new DecimalFormat();
			fmt.setMaximumFractionDigits(1);
			fmt.setMinimumFractionDigits(1);
			fmt.setGroupingUsed(false);
		} catch (Exception e) {}
	}

	/** The main dialog */
	private static MainDialog mainDialog;

	/** If we've finished */
	private static boolean finished;

	/** Registration details */
	private static RegistrationDetails registrationDetails;
	
	/** Current FPS */
	public static float fps;
	public static float frameTime;

	/** The sound player */
	private static SoundPlayer soundPlayer;
	
	/** The frustum */
	private static GLFrustum frustum;

	/** The current game phase */
	private static int phase;
	
	/** The GameMode */
	private static GameMode gameMode;
	
	/** The configuration */
	private static Configuration configuration;
	
	/** The music volume */
	private static float musicVolume;
	
	/** Total time */
	private static final Timer allTime = new Timer();

	
	/*
	 * Game phases
	 */
	private static final int TITLE_SCREEN = 0;
	/**
	 * Only these two phases exist. phase starts at its default of zero, which is TITLE_SCREEN.
	 */
	private static final int PLAY_GAME = 1;

	/** If developer mode is on */
	public static boolean developer = false;

	/** If we're showing the frame rate */
	public static boolean showFPS = false;

	/** To save on processor usage */
	private static boolean frozen;

	/** If we're paused */
	private static boolean paused;

	/** If we must reinitialise */
	private static boolean reInitialise;

	/** The music */
	private static SoundEffect music;

	/** Console listener */
	private static class XAPConsoleListener implements ConsoleListener {

		XAPConsoleListener() {
		}

		/**
		 * Handles console commands, with args[0] as the command word and the remaining args as
		 * parameters. Every cheat command invalidates the score first when a game is in progress.
		 * Unknown commands and bad syntax print to System.out, which after redirection also goes
		 * to the log file.
		 */
		public void commandEntered(String[] args) {
			if (args.length == 0) {
				return;
			}

			// Strips every leading backquote, so "``fps" becomes "fps". A word made only of
			// backquotes ends up empty and falls through to the unknown-command branch.
			while (args[0].startsWith("`")) {
				args[0] = args[0].substring(1, args[0].length());
			}

			// Toggles developer mode. When used mid-game, the score is invalidated before the flag
			// flips.
			if (args[0].equals("xyzzy")) {
				if (phase == PLAY_GAME) {
					gameMode.invalidateScore();
				}
				developer = !developer;
				System.out.println("Developer mode: " + developer);
			} else if (args[0].equals("fps")) {
				showFPS = !showFPS;
			} else if (args[0].equals("level")) {
				if (phase == PLAY_GAME) {
					gameMode.invalidateScore();
					try {
						// The level is entered 1-based and setCurrentLevel takes a 0-based index,
						// so "level 3" selects index 2. A missing or non-numeric argument throws
						// here and is shown through handleException.
						gameMode.setCurrentLevel(Integer.parseInt(args[1]) - 1);
					} catch (Exception e) {
						handleException(e);
					}
				}
			} else if (args[0].equals("give")) {
				if (phase == PLAY_GAME) {
					gameMode.invalidateScore();
				}
				// This check guards only args[1]. A missing count in args[2] throws
				// ArrayIndexOutOfBoundsException, which the catch below reports as a syntax error,
				// as it does for a non-numeric count.
				if (args.length < 2) {
					System.out.println("Incorrect syntax: give <type> <number>");
					return;
				}
				try {
					if (args[1].equals("lives")) {
						PlayerFeature.getPlayer().addLives(Integer.parseInt(args[2]));
					} else if (args[1].equals("smartbombs")) {
						PlayerFeature.getPlayer().addSmartBombs(Integer.parseInt(args[2]));
					} else if (args[1].equals("score")) {
						gameMode.addScore(Integer.parseInt(args[2]));
					} else if (args[1].equals("rockets")) {
						PlayerFeature.getPlayer().addHomingRockets(Integer.parseInt(args[2]));
					} else {
						System.out.println("Unknown thing: try lives, smartbombs, score, or blobs");
					}
				} catch (Exception e) {
					System.out.println("Incorrect syntax: give <type> <number>");
					System.out.println("<type> may be one of lives, smartbombs, score, blobs, rockets");
				}
			} else if (args[0].equals("test")) {
				if (phase == PLAY_GAME) {
					gameMode.invalidateScore();
				}
				if (args.length < 2) {
					System.out.println("Incorrect syntax: test <feature>");
					return;
				}
				if (args[1].equals("powerups")) {
					try {
						PowerupFeature.test();
					} catch (Exception e) {
						handleException(e);
					}
				} else if (args[1].equals("gidrah")) {
					if (args.length < 3) {
						System.out.println("Incorrect syntax: test gidrah <gidrah>");
						return;
					}
					try {
						// The name is looked up as a resource and cast. An unknown name or a
						// resource of another type throws, and the catch below prints "Can't
						// spawn" with the stack trace.
						GidrahFeature gf = (GidrahFeature) Resources.get(args[2]);
						Gidrah gidrah = (Gidrah) gf.spawn();
						gidrah.resIn();
					} catch (Exception e) {
						System.out.println("Can't spawn " + args[2]);
						e.printStackTrace();
					}
				}
			} else if (args[0].equals("powerup")) {
				if (phase == PLAY_GAME) {
					gameMode.invalidateScore();
				}
				if (args.length < 2) {
					System.out.println("Incorrect syntax: powerup shield|laser|autofire");
					return;
				}
				if (args[1].equals("shield")) {
					PlayerFeature.getPlayer().powerupShield();
				} else if (args[1].equals("laser")) {
					PlayerFeature.getPlayer().powerupLaser();
				} else if (args[1].equals("autofire")) {
					PlayerFeature.getPlayer().powerupAutofire();
				} else {
					System.out.println("Unknown thing: try shield, laser, or autofire.");
				}
			} else if (args[0].equals("gameover")) {
				// gameover goes through the same path as a natural end, so play time is written
				// and gameMode.doGameOver runs.
				Game.gameOver();
			} else if (args[0].equals("cheapass")) {
				// Nothing in this class sets CHEAPASS back to false, so it stays on for the rest
				// of the run.
				CHEAPASS = true;
			} else {
				System.out.println("Unknown command '" + args[0] + "'");
			}
		}
	}
	
	/** Dummy constructor */
	private Game() {
	}
	
	/**
	 * On Mac OS, settings go under the user's Library folder and elsewhere under the home folder
	 * itself. If user.home is unset this yields "/Library" or "".
	 */
	private static String getSettingsDir() {
		if(System.getProperty("os.name").startsWith("Mac OS"))
			return System.getProperty("user.home","") + "/Library";
		 
		return System.getProperty("user.home","");
	}
	
	/** Entrypoint */
	public static void main(String[] arguments) {

		// running is set before any setup, so isRunning reports true even while startup is still
		// in progress.
		running = true;
		try {
			// Affiliate ID
			affiliate = PREFS.get("affiliate", "");
			if (affiliate.equals("")) {
				// Look for an affiliate file in the root directory
				try {
					FileReader fr = new FileReader("affiliate.id");
					BufferedReader br = new BufferedReader(fr);
					affiliate = br.readLine();
					fr.close();
				} catch (Exception e) {
					// Ignore
				} finally {
					// The finally block runs even when the file is missing or readLine returns
					// null on an empty file, so affiliate is never left null or blank.
					if (affiliate == null || "".equals(affiliate.trim())) {
						affiliate = DEFAULT_AFFILIATE;
					}
				}
				PREFS.put("affiliate", affiliate);
			}
			
			// Show a warning dialog about sending network stuff
			if (!PREFS.getBoolean("netwarningshown", false)) {
				// The notice is shown once per user. The flag is saved only after the alert
				// returns.
				Sys.alert(Game.GAME_TITLE, "Alien Flux logs your graphics card and sends it to Example Studios when you play.\n"
						+ "If you don't want to send this information to Example Studios,\n"
						+ "disconnect from the internet or block Alien Flux using your firewall.\n"
						+ "We appreciate your help by sending us your logs!");
				PREFS.putBoolean("netwarningshown", true);
			}
			
			// Warn about old versions
			Calendar compileDate = Calendar.getInstance();
			// Only day, month and year are overwritten, so the time of day in compileDate is the
			// current one.
			compileDate.set(Calendar.DAY_OF_MONTH, 10);
			compileDate.set(Calendar.MONTH, Calendar.DECEMBER);
			compileDate.set(Calendar.YEAR, 2004);
			
			// Six months are subtracted from today, so after(compileDate) means more than six
			// months have passed since the build date.
			Calendar todaysDate = Calendar.getInstance();
			todaysDate.add(Calendar.MONTH, -6);
			int lastCheck = PREFS.getInt("lastdatecheck", 0);
			
			// lastdatecheck spaces out the warnings. Showing the warning sets it to 10, and every
			// other launch decrements it, so on an old build the counter runs 10, 9, … 0 and the
			// warning appears again on the 11th launch after the last one. On a new build it
			// simply keeps going negative.
			if (lastCheck <= 0 && todaysDate.after(compileDate)) {
				PREFS.putInt("lastdatecheck", 10);
				Sys.alert("Old Version Warning", 
						"The version of Alien Flux you are about to play is over six months old! Please check " +
						"www.examplestudios.example for an updated version with new features and bug fixes.");
				// Open the downloads page on exit
				Runtime.getRuntime().addShutdownHook(
					new Thread() {
						// Runs as the JVM exits and opens the downloads page. A browser failure is
						// ignored because nothing can be reported at that point.
						public void run() {
							try {
								BrowserControl.openURL("www.examplestudios.example/downloads/");
							} catch (IOException e) {
								// Die quietly
								return;
							}
						}
					});
			} else {
				PREFS.putInt("lastdatecheck", lastCheck - 1);
			}

			// Shut down
			Runtime.getRuntime().addShutdownHook(
				new Thread() {
					// Passes false so the hook only releases devices and clears the crash flag. A
					// close(true) here would call System.exit, which blocks when called from
					// inside a shutdown hook.
					public void run() {
						close(false);
					}
				});

			// Find out if last time we crashed
			boolean wasBadExit = PREFS.getBoolean("badexit", false);
			
			// Load configuration from binary data
			byte[] cfg = PREFS.getByteArray("configuration", null);
			// The configuration is kept as a serialized object in preferences. On the first run it
			// is created and initialised, then stored. Preferences.putByteArray throws if the
			// encoded bytes exceed three quarters of Preferences.MAX_VALUE_LENGTH.
			if (cfg == null) {
				// New configuration
				configuration = new Configuration();
				configuration.init();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				oos.writeObject(configuration);
				oos.flush();
				cfg = baos.toByteArray();
				PREFS.putByteArray("configuration", cfg);
				oos.close();
			} else {
				// Load configuration
				ByteArrayInputStream bais = new ByteArrayInputStream(cfg);
				ObjectInputStream ois = new ObjectInputStream(bais);
				// If stored bytes cannot be deserialised, the exception escapes to the outer
				// catch, which prints it, and the finally block runs close(true), ending startup.
				configuration = (Configuration) ois.readObject();
				ois.close();
			}
			
			// GameInfo is built before output redirection and before any display exists. Card
			// details are added later through gameInfo.update once GL is running.
			gameInfo = new GameInfo(GAME_TITLE, GAME_VERSION, affiliate, installation, wasBadExit, Display.getAdapter(), Display.getVersion(), configuration.encode());

			// Redirect output to logfiles
			System.setOut(redirectOutput(System.out, LOGFILE));
			// From here on, System.out and System.err println(String) calls are timestamped into
			// the log files and echoed to the original streams.
			System.setErr(redirectOutput(System.err, ERRLOGFILE));
			
			System.out.println("Starting " + GAME_TITLE + " " + GAME_VERSION);
			
			// If we crashed last time then ask for support
			if (wasBadExit) {
				// A badexit flag still set from the previous run means close never ran last time.
				Sys.alert(GAME_TITLE, "Alien Flux did not shut down correctly last time you tried to play.\n"
						+ "If you are experiencing problems or bugs please contact " + EMAIL_ADDRESS + "\n"
						+ "and tell us! Remember our guarantee: If you find a bug in our\n"
						+ "code that prevents you from enjoying Alien Flux fully that\n"
						+ "we are unable to fix, we will refund your money - no questions asked!");
				Support.doSupport("crash");
			}
			
			// Flag a bad exit until we close down cleanly
			PREFS.putBoolean("badexit", true);
			
			// Load options
			loadOptions();

			// Init ogg caching
			OggVorbis.setCacheDirectory(dirPrefix);
			
			// Start
			init();

			// Render
			int frames = 0;
			// timer measures the one-second fps window, checkTime measures how long the frame rate
			// has stayed low, and escTime measures how long the quit key has been held. LWJGL util
			// Timers advance only when Timer.tick is called.
			Timer timer = new Timer();
			Timer checkTime = new Timer();
			Timer escTime = new Timer();
			// These flags detect key edges, so holding F6, pause or quit triggers its action once
			// per press rather than on every frame.
			boolean f6WasDown = false, pWasDown = false, escWasDown = false;
			boolean flagPerformanceProblem = false;
			// music is still null on this first call, so the title loop starts at full volume
			// instead of crossfading.
			playMusic((ALBuffer) Resources.get("titlescreenloop.buffer"), 30);
			
			// Check registration
			checkRegistrationDetails();
			
			// Get card and driver info for the game info log
			String glvendor = GL11.glGetString(GL11.GL_VENDOR);
			// Card details are queried only after init, because glGetString needs a current GL
			// context.
			String glrenderer = GL11.glGetString(GL11.GL_RENDERER);
			String glversion = GL11.glGetString(GL11.GL_VERSION);
			String gldriver = null;
			// GL_VERSION is split at its first space. For example, "2.1.0 Build 123" gives version
			// "2.1.0" and driver "Build 123". With no space, gldriver stays null.
			int i = glversion.indexOf(' ');
			if (i != -1) {
				// Some drivers don't put a driver version string in here.
				gldriver = glversion.substring(i + 1);
				glversion = glversion.substring(0, i);
			}
			// registrationDetails is null here when checkRegistrationDetails found no
			// registration.
			gameInfo.update(glvendor, glrenderer, glversion, gldriver, Game.registrationDetails);
			// The menu opens only after the registration check. setRegistrationDetails needs the
			// mainDialog that init creates, so the check must follow init.
			mainDialog.openMainMenu();
			
			while (!finished) {
				
				// One tick per frame advances every LWJGL Timer, including allTime.
				Timer.tick();
				Display.update();
				// sync limits the loop to the frequency set in the options.
				Display.sync(options.getFrequency());

				// Re-initialise?
				if (reInitialise) {
					// setOptions sets reInitialise when rendering parameters change. init destroys
					// and rebuilds the display, sound, resources and main dialog, so the menu is
					// reopened, registration is shown again on the new dialog and the title music
					// is restarted on the recreated OpenAL.
					init();
					mainDialog.openMainMenu();
					if (registered) mainDialog.updateRegistrationDetails(registrationDetails);
					if (AL.isCreated()) {
						playMusic((ALBuffer) Resources.get("titlescreenloop.buffer"), 30);
					}
				}

				// Get the events
				if (!Display.isActive()) {
					// While the window is inactive the loop idles 200 ms per pass and skips input,
					// rendering and sound, though Display.update has already run.
					Thread.sleep(200);
					continue;
				}
				if (Display.isCloseRequested()) {
					// A close request lets the rest of this frame run. The loop ends at its next
					// check.
					finished = true;
				}
				
				Sys.getTime();
				
				// frozen is the pause state toggled by the pause key. While it is set, the
				// interface is not ticked, it is only re-rendered when the display is dirty, and
				// the frame counter stops.
				if (!frozen) {
					// An exception in a frame is reported through handleException and the loop
					// carries on with the next frame.
					try {
						Interface.tick();
						GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
						Interface.render();
						Resources.manage();
					} catch (Throwable e) {
						handleException(e);
					}
				} else if (Display.isDirty()) {
					// While frozen, the interface is only repainted when the window needs
					// redrawing, and it is not ticked.
					Interface.render();
				}
				
				// Check screenshot
				if (Keyboard.isKeyDown(Keyboard.KEY_F6)) {
					// The screenshot is taken at most once per press of F6.
					if (!f6WasDown) {
						f6WasDown = true;
						screenshot();
					}
				} else {
					f6WasDown = false;
				}
				
				// Check pause
				if (Bindings.isPauseDown() && mainDialog.isActive()) {
					if (!pWasDown) {
						pWasDown = true;
						frozen = !frozen;
					}
				} else {
					pWasDown = false;
				}
				
				// Check escape
				if (Bindings.isQuitDown() && !isPaused()) {
					// Key just went down
					if (!escWasDown) {
						// The edge flag is set before the dialog opens, so holding the key does
						// not stack confirmation boxes.
						escWasDown = true;

						// isGameOver is true on the title screen, so there the quit key asks
						// nothing and only the hold-to-quit check below applies.
						if (!isGameOver()) {
							// Ask for confirmation
							setPaused(true);
							// Pausing first makes the !isPaused() test above fail, so no second
							// box opens while this one is showing. Choice 0 ends the game and
							// choice 1 just resumes.
							new MessageBox("End Game", "Are you sure you want to end the current game?", 0, 2, new MessageBoxListener() {
								public void messageBoxChoiceMade(MessageBox mbox, int choice) {
									setPaused(false);
									switch (choice) {
									case 0:
										Game.gameOver();
										break;
									case 1:
										break;
									default:
										assert false;
									}
								}
							}).open();
						}
					}
				} else {
					escWasDown = false;
				}
				
				// Check for shutdown
				if (Bindings.isQuitDown()) {
					// escTime is reset on every frame the key is up, so this measures a continuous
					// hold. Holding quit for 0.6 s ends the loop even if a confirmation box is
					// open.
					if (escTime.getTime() > 0.5f) {
						finished = true;
					}
				} else {
					escTime.reset();
				}
				
				// Analyse performance problems
				if (flagPerformanceProblem && phase == TITLE_SCREEN) {
					// The recommendation waits until the player is back on the title screen, so no
					// options dialog interrupts play.
					flagPerformanceProblem = false;
					options.recommendFasterConfiguration();
				}

				// Calculate frame time
				frameTime = 0.0f;
				
				// Make sure rendering happens
				if (Display.isDirty() || !frozen) {
					GL11.glFlush();
				}

				// Play sounds!
				if (hasSound()) {
					soundPlayer.play();
				}
				
				// Check frame rate
				if (!frozen) {
					// fps is recalculated once a second or more. For example, 73 frames counted
					// over 1.02 s gives 71.57, which the int cast truncates to 71.
					frames++;
					float time = timer.getTime();
					if (time >= 1) {
						fps = (int)(frames / time);
						timer.reset();
						frames = 0;
					}
					if (Keyboard.isKeyDown(Keyboard.KEY_RSHIFT) && org.lwjgl.LWJGLUtil.DEBUG) {
					}
					
					// Check for performance problems
					if (fps < options.getFrequency() * 0.75f && checkTime.getTime() > 12 && allTime.getTime() > 200 && phase == PLAY_GAME) {
						flagPerformanceProblem = true;
						checkTime.reset();
					} else if (fps >= options.getFrequency() * 0.75f) {
						checkTime.reset();
					}
				}
			}

		} catch (Throwable t) {
			// Any Throwable ends the loop, and the finally block then runs close(true), which
			// writes the log and exits.
			t.printStackTrace();
		} finally {
			close(true);
		}
	}

	/**
	 * Initialise all
	 * @throws Exception
	 */
	private static void init() throws Exception {

		// Stop and clear
		cleanup();
		// reInitialise is cleared as soon as teardown finishes, so the main loop triggers this
		// rebuild only once per request.
		reInitialise = false;

		// Init sound
		if (!AL.isCreated()) {
			try {
				// Without OpenAL the game carries on silently. hasSound returns false and the
				// allocate methods return null.
				AL.create();
				soundPlayer = new SoundPlayer(16);
			} catch (Exception e) {
				e.printStackTrace();
				Sys.alert(GAME_TITLE, "You need an OpenAL compatible sound card to to hear the sound effects and music in Alien Flux.\n" 
					+ "You may have a suitable card but not have appropriate drivers. Please contact " + EMAIL_ADDRESS + "\n"
					+ "for assistance or visit our website if you need help finding drivers for your sound card.");
			}
		}
		
		if (!windowed) {
			try {
				// Candidate modes are filtered by the given bounds and frequency range, and the
				// option values pick the preferred width, height and depth. Any failure here
				// switches the game to windowed mode.
				DisplayMode[] dm = org.lwjgl.util.Display.getAvailableDisplayModes(640, 480, -1, -1, -1, -1, 60, 85);

				org.lwjgl.util.Display.setDisplayMode(dm, new String[] { "width=" + options.getPreferredWidth() , "height=" + options.getPreferredHeight(), "freq=60", "bpp="
						+ (options.isTrueColour() ? "32" : "16") });
			} catch (Exception e) {
				e.printStackTrace(System.err);
				windowed = true;
			}
		}
		
		Display.setTitle(GAME_TITLE);
		if (windowed) {
			// Windowed mode always uses the logical 800x600 size.
			Display.setDisplayMode(new DisplayMode(WIDTH, HEIGHT));
			Display.create();
		} else {
			try {
				// On Mac OS the display mode is chosen before the display is created
				if (System.getProperty("os.name").startsWith("Mac OS")) {
					try {
						DisplayMode[] dm = org.lwjgl.util.Display.getAvailableDisplayModes(640, 480, -1, -1, -1, -1, 60, 85);
						org.lwjgl.util.Display.setDisplayMode(dm, new String[] { "width=" + options.getPreferredWidth() , "height=" + options.getPreferredHeight(), 
									"freq=60", "bpp=" + (options.isTrueColour() ? 32 : 16) });
					} catch (Exception e) {
						e.printStackTrace(System.err);
						windowed = true;
						Display.setDisplayMode(new DisplayMode(WIDTH, HEIGHT));
					}
					// On Mac OS the mode is chosen before creation, and full screen is requested
					// only if choosing it succeeded.
					Display.setFullscreen(!windowed);
					Display.create();
				} else {
					// On other systems the display is created full screen first and then moved to
					// the closest mode, keeping the bit depth it was created with.
					Display.setFullscreen(true);
					Display.create();
					// Now switch to closest possible resolution
					try {
						DisplayMode[] dm = org.lwjgl.util.Display.getAvailableDisplayModes(640, 480, -1, -1, -1, -1, 60, 85);
						org.lwjgl.util.Display.setDisplayMode(dm, new String[] { "width=" + options.getPreferredWidth() , "height=" + options.getPreferredHeight(), 
								"freq=60", "bpp=" + Display.getDisplayMode().getBitsPerPixel() });
					} catch (Exception e) {
						e.printStackTrace(System.err);
						windowed = true;
						Display.setDisplayMode(new DisplayMode(WIDTH, HEIGHT));
					}
				}
			} catch (Exception e) {
				// If the display cannot be created, everything is torn down, the user is told, and
				// close(true) exits the process.
				e.printStackTrace();
				cleanup();
				Sys.alert(GAME_TITLE, "You need an OpenGL compatible graphics card to run Alien Flux.\n" 
					+ "You may have a suitable graphics card but not have OpenGL drivers.\n" 
					+ "Please contact " + EMAIL_ADDRESS + " for assistance or visit our website\n"
					+ "if you need help finding OpenGL drivers for your graphics card.");
				Support.doSupport("opengl");
				close(true);
			}
		}
		
		try {
			// Game controllers are optional, so a failure to create them is ignored.
			Controllers.create();
		} catch (Exception e) {
		}
		NvidiaInitializer.initialize(8 * 1024 * 1024, 0);

		// Set viewport
		GL11.glViewport(0, 0, Display.getDisplayMode().getWidth(), Display.getDisplayMode().getHeight());

		// Set grabbing appropriate for full screen
		Mouse.setGrabbed(true);

		// Set up anisotropy etc
		options.apply();

		// Enable vsync at 60Hz, except on Matrox cards
		if (Display.getDisplayMode().getFrequency() == 60 && !org.lwjgl.LWJGLUtil.DEBUG && !GL11.glGetString(GL11.GL_VENDOR).equals("Matrox Graphics Inc.")) {
			// Vsync is turned on only for a 60 Hz mode, outside LWJGL debug builds, and not on the
			// one vendor string that is excluded.
			Display.setVSyncEnabled(true);
		}

		// Init projection
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glLoadIdentity();
		// The projection always spans 800x600 logical units while the viewport covers the real
		// mode, so drawing scales with resolution. At 1024x768, one unit is 1.28 pixels across.
		GLU.gluOrtho2D(0, WIDTH * 1f, 0, HEIGHT * 1f);
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glLoadIdentity();
		// width and height record the real pixel size. screenshot relies on them for its buffer
		// size.
		GL11.glViewport(0, 0, width = Display.getDisplayMode().getWidth(), height = Display.getDisplayMode().getHeight());
		
		// Show splash screen
		if (!splashShown) {
			try {
				// splashShown keeps the splash to the first init only, not every reinitialisation.
				// A failure just skips it.
				new SplashScreen();
				splashShown = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Load all the resources
		try {
			// Resources are read from the classpath root. If loading fails, the user is alerted
			// and the game exits.
			Resources.load(new BufferedInputStream(Game.class.getResourceAsStream(RESOURCES_FILE)));
		} catch (Exception e) {
			Sys.alert(GAME_TITLE, "Can't load the resources file! Your installation is corrupted.");
			e.printStackTrace();
			cleanup();
			close(true);
		}
		
		// Load keybindings
		loadBindings();

		// Init interface
		Interface.init();

		if (AL.isCreated()) {
			// The sound player's own create step runs only after resources are loaded.
			soundPlayer.create();
		}

		// Create frustum
		frustum = new GLFrustum();
		
		// Create the main menu
		mainDialog = MainDialogFeature.spawn();

		// Create console listener
		Interface.addConsoleListener(new XAPConsoleListener());

		// Init visual effects
		PointParticleFeature.init();
		BackgroundFeature.init();
		
		// Do all the other stuff
		options.apply();
		
		// Start all time
		allTime.reset();
		// allTime restarts on every init, so the 200 s performance threshold counts from the
		// latest rebuild.
		allTime.resume();
	}

	/**
	 * Finish
	 */
	public static void finish() {
		// The loop stops at its next check, and the finally block in main then runs close(true).
		finished = true;
	}

	/**
	 * Clean up
	 */
	private static void cleanup() {

		// Teardown order matters: effects and the interface go first, the sound player is
		// destroyed before OpenAL, and Resources.manage runs while the display still exists,
		// before Display.destroy.
		PointParticleFeature.cleanup();
		BackgroundFeature.cleanup();
		SpecialEffectFeature.removeAllEffects();
		mainDialog = null;
		Interface.cleanup();
		if (soundPlayer != null) {
			soundPlayer.destroy();
		}
		Resources.clear();
		NvidiaInitializer.cleanup();
		if (AL.isCreated()) {
			AL.destroy();
		}
		if (Display.isCreated()) {
			try {
				Resources.manage();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Display.destroy();
		}
		// System.gc is requested after the old objects have been released.
		System.gc();
	}

	/**
	 * Buy
	 */
	public static void buy() {
		// The purchase page is opened from a shutdown hook after close(true) has exited the
		// process. The URL carries the encoded configuration and the installation id. If no
		// browser opens, an alert gives the address to visit.
		Runtime.getRuntime().addShutdownHook(
			new Thread() {
				public void run() {
					// Open web browser
					String page = "http://www.examplestudios.example/purchase/buy.php?game=Alien Flux&configuration=" + configuration.encode() + "&installation=" + installation;
					try {
						BrowserControl.openURL(page);
					} catch (IOException e) {
						e.printStackTrace(System.err);
						Sys.alert("How To Buy Alien Flux", "Please open your web browser on the page http://www.examplestudios.example/purchase");
					}
				}
			});
		close(true);
	}
		
	/**
	 * Start a new game
	 * @param gameMode
	 */
	public static void beginNewGame(GameMode gameMode) {
		// For unregistered copies, this checks and updates the stored play count before play
		// starts. A blocked start shows a nag window and leaves phase on the title screen.
		assert phase == TITLE_SCREEN;
		
		try {
			if (!isRegistered()) {
				// The preference key includes GAME_VERSION, so each version keeps its own count.
				int played = PREFS.getInt("played" + GAME_VERSION, 0);
				// Obfuscate the stored play count
				played ^= 0xaf6ad755;
				// The stored count is decoded by XOR with a constant, swapping the 16-bit halves,
				// then XOR with a second constant. A swap turns 0x12345678 into 0x56781234.
				played = (played >> 16 & 0xffff) | (played << 16);
				played ^= 0xcccccabe;
				if (played == 463037908) {
					// Special case, if we've hacked it to the game play value, then set played to 0
					played = 0;
				}
				
				int tix = PREFS.getInt("tix", 0);
				// && binds tighter than ||, so starts are blocked only when the count is negative
				// or above a positive game limit, and the play time is also over a positive time
				// limit. With limits of 10 games and 60, a count of 11 with time 61 is blocked,
				// while 11 with time 30 is allowed.
				if ((played < 0 || played > configuration.getMaxGames() && configuration.getMaxGames() > 0) 
						&& (tix > configuration.getMaxTime()) && configuration.getMaxTime() > 0) { 
					// Goodbye!
					try {
						new NagWindow("Your demo has expired!", "Maybe later...", null).open();
					} catch (Exception e) {
						handleException(e);
					}
					return;
				}
				
				// The count is raised before saving, so it includes the game being started.
				played++;
				
				// Encoding applies the decode steps in reverse order, so the next read gets back
				// the same count.
				played ^= 0xcccccabe;
				played = (played >> 16 & 0xffff) | (played << 16);
				played ^= 0xaf6ad755;

				PREFS.putInt("played" + GAME_VERSION, played);
			}

			Game.gameMode = gameMode;
			gameInfo.onNewGame();
			
			new LoadingDialog().open();

			// phase becomes PLAY_GAME only after the loading dialog opens. An exception before
			// this point leaves the title screen in place.
			phase = PLAY_GAME;
		} catch (Exception e) {
			handleException(e);
		}
	}

	/**
	 * Repeats the limit check in beginNewGame without raising the count. Both copies must stay the
	 * same, or the menu and the actual start will disagree.
	 */
	public static boolean isNewGameAllowed() {
		if (isRegistered()) {
			return true;
		}
		
		Preferences prefs = Preferences.userNodeForPackage(Game.class);

		int played = prefs.getInt("played" + GAME_VERSION, 0);
		// Obfuscate the stored play count
		played ^= 0xaf6ad755;
		played = (played >> 16 & 0xffff) | (played << 16);
		played ^= 0xcccccabe;
		if (played == 463037908) {
			// Special case, if we've hacked it to the game play value, then set played to 0
			played = 0;
		}
		
		int tix = prefs.getInt("tix", 0);
		if ((played < 0 || played > configuration.getMaxGames() && configuration.getMaxGames() > 0) 
				&& (tix > configuration.getMaxTime()) && configuration.getMaxTime() > 0) { 
			return false;
		}

		return true;
	}
	
	/**
	 * Declare that we have just finished a level - 
	 * called by the GameMode
	 */
	public static void endLevel() {
		assert phase == PLAY_GAME;

		try {
			gameMode.doEndLevel();
		} catch (Exception e) {
			handleException(e);
		}
	}

	/** Whether we're handling an exception or not */
	static boolean inException = false;
	
	/**
	 * Handle an uncaught exception
	 */
	public static void handleException(Throwable throwable) {
		// Input is re-enabled so the user can dismiss the error box.
		Interface.setIgnoreInput(false);
		try {
			// inException stays true until the box is dismissed. A second error before then is
			// thrown here, caught below, and ends the program with an alert.
			if (inException) {
				throw new Exception("An exception occurred whilst handling another exception.", throwable);
			}

			inException = true;
			
			// Show all exceptions!
			final boolean wasPaused = isPaused();
			// The previous pause state is kept so that dismissing the box restores it instead of
			// always unpausing.
			setPaused(true);

			throwable.printStackTrace(System.err);
			
			new MessageBox("Trouble", "An internal error has occurred. Please contact technical support on " + EMAIL_ADDRESS, 
				0, 0, 
				new MessageBoxListener() {
					public void messageBoxChoiceMade(MessageBox mbox, int choice) {
						setPaused(wasPaused);
						// Only Errors, not ordinary exceptions, end a game in progress, and only
						// once the box is dismissed.
						if (throwable instanceof Error && phase == PLAY_GAME) {
							gameOver();
						}
						inException = false;
					}
				}).open();
		} catch (Throwable t) {
			Sys.alert("Alien Flux", "Whilst trying to display an error dialog for an internal error, another error occurred. Please contact technical support on " + EMAIL_ADDRESS);
			t.printStackTrace(System.err);
			System.err.println("The original error was:");
			throwable.printStackTrace(System.err);
			close(true);
		}
	}

	/** 
	 * Screen shot
	 */
	public static void screenshot() throws Exception {
		// Copy out
		MultiBuffer data = new MultiBuffer(Game.getWidth() * Game.getHeight() * 3);
		// Reads the displayed front buffer as raw RGB rows, three bytes per pixel and bottom row
		// first as GL returns them. At 800x600 that is 1,440,000 bytes.
		GL11.glReadBuffer(GL11.GL_FRONT);
		GL11.glReadPixels(0, 0, Game.getWidth(), Game.getHeight(), GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, data.bytes);
		int i = 0;
		while (i < 99) {
			// Names are padded to two digits: i = 5 gives screenshot05.raw. Only screenshot00 to
			// screenshot98 are tried, in the working directory, and nothing is written once all of
			// them exist.
			File f = new File((i < 10 ? "screenshot0" : "screenshot") + i + ".raw");
			if (!f.exists()) {
				// Write it
				FileOutputStream fos = new FileOutputStream(f);
				byte[] buf = new byte[Game.getWidth() * Game.getHeight() * 3];
				data.bytes.get(buf);
				fos.write(buf);
				fos.flush();
				fos.close();
				System.out.println("Wrote screenshot:" + f.getName());
				return;
			}
			// Continue looking for one not taken
			i++;
		}
	}

	/** 
	 * The game is over 
	 */
	public static void gameOver() {
		assert phase == PLAY_GAME;
		
		// Play time is added before the game mode handles game over.
		writeTix();

		try {
			gameMode.doGameOver();
		} catch (Exception e) {
			handleException(e);
		}
	}

	/**
	 * Demo over
	 */
	public static void endDemo() {
		try {
			new NagWindow("Find out what happens next in Alien Flux!", "Maybe later...", null).open();
		} catch (Exception e) {
			handleException(e);
		}
	}

	/**
	 * End game
	 */
	public static void endGame() {
		assert phase == PLAY_GAME;

		try {
			// Do game over
			gameMode.doEndGame();
		} catch (Exception e) {
			handleException(e);
		}
		// The phase returns to the title screen even if doEndGame threw, and the title loop
		// crossfades in with a fade of 180.
		phase = TITLE_SCREEN;
		if (AL.isCreated()) {
			try {
				playMusic((ALBuffer) Resources.get("titlescreenloop.buffer"), 180);
			} catch (Exception e) {
				handleException(e);
			}	
		}
	}

	/**
	 * Allocate a sprite
	 * @param owner
	 * @return Sprite
	 */
	public static Sprite allocateSprite(Object owner) {
		// Works only after init has created mainDialog.
		return mainDialog.allocateSprite(owner);
	}
	
	/**
	 * Allocate a sound
	 * @param buf
	 * @param position
	 * @param velocity
	 * @param owner
	 * @return SoundEffect
	 */
	public static SoundEffect allocateSound(ALBuffer buf, Vector3i position, Vector3i velocity, Object owner) {
		// Returns null when OpenAL is absent or allocate returns null, so callers must check the
		// result.
		if (!AL.isCreated()) {
			return null;
		}
		
		SoundEffect fx = soundPlayer.allocate(buf, owner);
		if (fx != null) {
			if (position != null) {
				// Positions and velocities are fixed-point vectors, converted to floats with
				// FPMath for OpenAL.
				fx.setPosition(FPMath.floatValue(position.getX()), FPMath.floatValue(position.getY()), FPMath.floatValue(position.getZ()), owner);
			}
			if (velocity != null) {
				fx.setVelocity(FPMath.floatValue(velocity.getX()), FPMath.floatValue(velocity.getY()), FPMath.floatValue(velocity.getZ()), owner);
			}
		}
		return fx;
	}

	/**
	 * Allocate a background sound
	 * @param buf
	 * @param owner
	 * @return SoundEffect
	 */
	public static SoundEffect allocateBackgroundSound(ALBuffer buf, Object owner) {
		if (!AL.isCreated()) {
			return null;
		}
		
		SoundEffect fx = soundPlayer.allocate(buf, owner);
		if (fx != null) {
			// Background sounds are not attenuated
			fx.setAttenuated(false, owner);
		}
		return fx;
	}

	/**
	 * Shake
	 * @param duration
	 * @param magnitude
	 */
	public static void shake(int duration, int magnitude) {
		mainDialog.shake(duration, magnitude);
	}
	
	/**
	 * Get the options
	 * @return Options
	 */
	public static Options getOptions() {
		return options;
	}
	
	/**
	 * Load options
	 */
	private static void loadOptions() {
		// Any failure, such as a missing file or a stored object that can no longer be read, falls
		// back to default options.
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = new FileInputStream(OPTIONS_FILE);
			ois = new ObjectInputStream(fis);
			options = (Options) ois.readObject();
		} catch (Exception e) {
			// Create defaults
			options = new Options();
			options.defaultValues();
		} finally {
			// Clean up
			try {
				if (ois != null) ois.close();
			} catch (IOException e) {
				// Trap
			}
			try {
				if (fis != null) fis.close();
			} catch (IOException e) {
				// Trap
			}
		}
	}
	
	/**
	 * Save options
	 */
	public static void saveOptions() {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			// The file is overwritten in full. Write errors are only printed, so the in-memory
			// options stay in effect.
			fos = new FileOutputStream(OPTIONS_FILE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(options);
			oos.flush();
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Clean up
			try {
				if (oos != null) oos.close();
			} catch (IOException e) {
				// Trap
			}
			try {
				if (fos != null) fos.close();
			} catch (IOException e) {
				// Trap
			}
		}
	}
	
	/**
	 * Set options
	 * @param editor The edited options to apply
	 */
	public static void setOptions(Options.Editor editor) {
		// The options are saved first. A rendering change is applied by a full init on the next
		// frame, and anything else is applied at once.
		options.fromEditor(editor);
		saveOptions();
		if (options.renderingParametersChanged()) {
			reInitialise = true;
		} else {
			options.apply();
		}
	}
	
	/**
	 * Get the frustum
	 * @return the frustum
	 */
	public static GLFrustum getFrustum() {
		return frustum;
	}

	/**
	 * Get the width
	 * @return int
	 */
	public static int getWidth() {
		return width;
	}

	/**
	 * Get the height
	 * @return int
	 */
	public static int getHeight() {
		return height;
	}

	/**
	 * Set paused
	 * @param newPaused The paused to set
	 */
	public static void setPaused(boolean newPaused) {
		paused = newPaused;
	}

	/**
	 * Get paused
	 * @return boolean
	 */
	public static boolean isPaused() {
		return paused;
	}

	/**
	 * Get game over-ness
	 * @return boolean
	 */
	public static boolean isGameOver() {
		// The title screen counts as game over, so the quit key asks no confirmation there.
		return (phase == TITLE_SCREEN) || (phase == PLAY_GAME && gameMode.isGameOver());
	}

	/**
	 * Load key bindings
	 */
	public static void loadBindings() {
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		try {
			fis = new FileInputStream(BINDINGS_FILE);
			bis = new BufferedInputStream(fis);
			// A missing or unreadable bindings file falls back to the default bindings.
			Bindings.load(bis);
		} catch (Exception e) {
			System.out.println("No bindings found, so creating default bindings.");
			Bindings.defaultBindings();
		} finally {
			// Clean up
			try {
				if (bis != null) bis.close();
			} catch (Exception e) {
				// Trap
			}
			try {
				if (fis != null) fis.close();
			} catch (Exception e) {
				// Trap
			}
		}
	}
	
	/**
	 * Save the key bindings
	 */
	public static void saveBindings() {
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		try {
			fos = new FileOutputStream(BINDINGS_FILE);
			bos = new BufferedOutputStream(fos);
			Bindings.save(bos);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Clean up
			try {
				if (bos != null) bos.close();
			} catch (Exception e) {
				// Trap
			}
			try {
				if (fos != null) fos.close();
			} catch (Exception e) {
				// Trap
			}
		}
	}

	/**
	 * @throws Exception
	 */
	private static void checkRegistrationDetails() throws Exception {
		RegistrationDetails rd = RegistrationDetails.checkRegistration(GAME_TITLE);
		if (rd != null) setRegistrationDetails(rd);
	}
	
	/**
	 * @param output
	 * @param fileName
	 * @throws FileNotFoundException
	 */
	private static PrintStream redirectOutput(final PrintStream output, String fileName) throws FileNotFoundException {
		// A null or empty name leaves the stream unchanged.
		if (fileName == null || fileName.equals("")) {
			return output;
		}
		boolean append = true;
		File outFile = new File(fileName);
		// Logs rotate once they exceed 64 KiB: the file is renamed with an .old suffix and a new
		// one is started instead of appended.
		if (outFile.exists() && outFile.length() > MAX_LOGFILE_LENGTH) {
			outFile.renameTo(new File(fileName + ".old"));
			append = false;
		}
		return new PrintStream(new FileOutputStream(fileName, append)) {
			// Only println(String) gets a date and tab prefix and is echoed to the original
			// stream. Other print calls reach the file only.
			public void println(String s) {
				print(new Date());
				print('\t');
				super.println(s);
				output.println(s); // Write to console etc
			}
		};
	}

	/**
	 * @return RegistrationDetails
	 */
	public static RegistrationDetails getRegistrationDetails() {
		return registrationDetails;
	}

	/**
	 * @return boolean
	 */
	public static boolean isRegistered() {
		return registered;
	}

	/**
	 * @param registrationDetails The registrationDetails to set
	 */
	public static void setRegistrationDetails(RegistrationDetails registrationDetails) throws Exception {
		Game.registrationDetails = registrationDetails;
		registered = true;
		Preferences.userNodeForPackage(Game.class);
		// Registration details are persisted, and the current main dialog is updated, which needs
		// init to have run.
		registrationDetails.toPreferences();
		mainDialog.updateRegistrationDetails(registrationDetails);
	}

	/**
	 * @param volume
	 */
	public static void setMusicVolume(float volume) {
		musicVolume = volume;
		if (music != null && music.getBuffer() != null) {
			// Effective music gain is the buffer's gain times musicVolume, so 0.8 × 0.5 gives 0.4.
			music.setGain(music.getBuffer().getGain() * musicVolume, Game.class);
		}
	}

	/**
	 * @param volume
	 */
	public static void setVolume(float volume) {
		if (AL.isCreated()) {
			// Sets the master OpenAL listener gain, which scales every sound including the music.
			AL10.alListenerf(AL10.AL_GAIN, volume);	
		}
	}
	
	/**
	 * @return float
	 */
	public static float getMusicVolume() {
		return musicVolume;
	}

	/**
	 * @param buf
	 */
	public static void playMusic(ALBuffer buf, int fade) {
		// When a track is already playing, it fades to zero while the new one starts at zero and
		// fades up to the buffer gain times musicVolume. If allocation fails, music becomes null
		// and the old track still fades out.
		boolean xfade = music != null;
		if (xfade) {
			music.setFade(fade, 0, true, Game.class);
		}
		music = allocateBackgroundSound(buf, Game.class);
		if (music != null) {
			if (xfade) {
				music.setGain(0, Game.class);
				music.setFade(fade, buf.getGain() * musicVolume, false, Game.class);
			} else {
				music.setGain(buf.getGain() * musicVolume, Game.class);
			}
		}
	}

	/**
	 * @return GameMode
	 */
	public static GameMode getGameMode() {
		return gameMode;
	}
	
	/**
	 * @return boolean
	 */
	public static boolean hasSound() {
		return AL.isCreated();
	}

	/**
	 * @return boolean
	 */
	public static boolean isRunning() {
		return running;
	}

	/**
	 * @return Player
	 */
	public static Player getPlayer() {
		assert phase == PLAY_GAME;
		return PlayerFeature.getPlayer();
	}

	/**
	 * @return int
	 */
	public static int getCurrentLevel() {
		assert phase == PLAY_GAME;
		return gameMode.getCurrentLevel();
	}

	/**
	 * Add the time played to the stored tix count
	 */
	private static void writeTix() {
		// Adds GamePanelFeature.getTix() divided by 60, rounded down, to the stored total and to
		// gameInfo, so 150 adds 2. Both gameOver and writeLog call this.
		int tix = PREFS.getInt("tix", 0);
		int newTix = GamePanelFeature.getTix() / 60;
		tix += newTix;
		gameInfo.addTime(newTix);
		PREFS.putInt("tix", tix);
	}
	
	/**
	 * Write log
	 */
	private static void writeLog() {
		// A missing gameInfo is only noted, and any earlier unsent entries are still handled.
		if (gameInfo == null) {
			System.out.println("No game info log");
		}
		
		File log = new File(Game.GAMEINFO_FILE);
		List logList = null;
		// The file holds a serialized List of GameInfo records from earlier runs that were not
		// sent. An unreadable file is replaced by an empty list.
		if (log.exists()) {
			ObjectInputStream ois = null;
			BufferedInputStream bis = null;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(log);
				bis = new BufferedInputStream(fis);
				ois = new ObjectInputStream(bis);
				logList = (List) ois.readObject();
			} catch (Exception e) {
				e.printStackTrace(System.err);
				logList = new ArrayList(1);
			} finally {
				if (ois != null) {
					try {
						ois.close();
					} catch(Exception e) {
					}
				}
				if (bis != null) {
					try {
						bis.close();
					} catch(Exception e) {
					}
				}
				if (fis != null) {
					try {
						fis.close();
					} catch(Exception e) {
					}
				}
				ois = null;
				bis = null;
				fis = null;
			}
		} else {
			logList = new ArrayList(1);
		}

		// The current session is added after its play time is recorded.
		if (gameInfo != null) {
			writeTix();
			logList.add(gameInfo);
		}
		
		boolean submitted = false;
		// When online, the whole list is sent over RMI to the host named by the gameinfoserver
		// property and the file is deleted. Otherwise, or if sending fails, the list is written
		// back so it can be retried next time.
		if (CheckOnline.isOnline()) {
			try {
				GameInfoServerRemote server = (GameInfoServerRemote) Naming.lookup("//" + System.getProperty("gameinfoserver", "examplestudios.example") + "/puppygames_gameinfo_server");
				server.submit(logList);
				submitted = true;
				log.delete();
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
		
		if (!submitted) {
			FileOutputStream fos = null;
			BufferedOutputStream bos = null;
			ObjectOutputStream oos = null;
			try {
				fos = new FileOutputStream(log);
				bos = new BufferedOutputStream(fos);
				oos = new ObjectOutputStream(bos);
				oos.writeObject(logList);
				oos.flush();
				bos.flush();
				fos.flush();
			} catch (IOException e) {
				e.printStackTrace(System.err);
			} finally {
				if (oos != null) {
					try {
						oos.close();
					} catch (Exception e) {
					}
				}
				if (bos != null) {
					try {
						bos.close();
					} catch (Exception e) {
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception e) {
					}
				}
			}
		}

	}

	/**
	 * Close down
	 */
	private static void close(boolean doLog) {
		// Releases sound, input devices and the display, then clears badexit so the next launch
		// sees a clean exit.
		if (AL.isCreated()) {
			AL.destroy();
		}
		if (Keyboard.isCreated()) {
			Keyboard.destroy();
		}
		if (Mouse.isCreated()) {
			Mouse.destroy();
		}
		if (Controllers.isCreated()) {
			Controllers.destroy();
		}
		Preferences prefs = Preferences.userNodeForPackage(Game.class);
		prefs.putBoolean("badexit", false);
		if (Display.isCreated()) {
			// LWJGL never flushes its X connection after destroy(): send the pointer ungrab now, or an alert from a shutdown hook takes no clicks
			Display.processMessages();
			Display.destroy();
		}
		
		// main's finally, buy, fatal init errors and a failed error dialog pass true to write the
		// log and exit. The shutdown hook passes false, so it neither writes the log nor calls
		// System.exit.
		if (doLog) {
			writeLog();
			System.exit(0);
		}
	}

	/**
	 * @return Returns the affiliate.
	 */
	public static String getAffiliate() {
		return affiliate;
	}

	/**
	 * @return Returns the installation id.
	 */
	public static long getInstallation() {
		return installation;
	}

	/**
	 * @return Returns the gameInfo.
	 */
	public static GameInfo getGameInfo() {
		return gameInfo;
	}
	
	/**
	 * @return Returns the configuration.
	 */
	public static Configuration getConfiguration() {
		return configuration;
	}
}
