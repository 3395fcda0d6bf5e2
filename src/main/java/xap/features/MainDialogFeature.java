package xap.features;

import com.shavenpuppy.jglib.sprites.Sprite;

import net.puppygames.gamecommerce.shared.RegistrationDetails;

import xap.Feature;
import xap.Game;
import xap.GameEventListener;
import xap.GamePanel;
import xap.MainDialog;
import xap.gui.Component;
import xap.gui.Dialog;
import xap.gui.Label;
import xap.menu.MainMenu;

/**
 * Creates the main dialog and passes game events on to it
 */
public class MainDialogFeature extends Feature {

	/** SVUID */
	public static final long serialVersionUID = 1L;
	
	/** Singleton */
	private static MainDialogFeature feature;
	
	/**
	 * The background instance
	 */
	private class MainDialogInstance extends Dialog implements MainDialog, GameEventListener {
		
		/** Whether the debug stuff is on the screen */
		boolean debugVisible;
		
		/** Debug thing */
		Label fpsLabel = new Label();

		/** The main menu */
		MainMenu mainMenu = new MainMenu();
		
		/** The game panel */
		GamePanel gamePanel;

		/**
		 * Constructor for MainDialogInstance.
		 */
		MainDialogInstance() throws Exception {
			super("Background");
			setSize(800, 600).setLocation(0, 0);
			setBackgroundColor(null);

			// The game panel is spawned before open() and added as a child after it, with the FPS
			// label added last so it sits above the panel.
			gamePanel = GamePanelFeature.spawn();

			open();
			
			this.addChild(gamePanel.getComponent());
			this.addChild(fpsLabel);
		}
		
		/**
		 * @see xap.MainDialog#openMainMenu()
		 */
		public void openMainMenu() {
			mainMenu.open();
		}

		/**
		 * @see xap.MainDialog#getComponent()
		 */
		public Component getComponent() {
			return this;
		}
		
		/**
		 * @see xap.gui.Dialog#doTick()
		 */
		protected boolean doTick() {
			boolean ret = super.doTick();
			
			// frameTime is multiplied by 1000 for the ms figure, e.g. 0.016 shows as 16. When FPS
			// display is turned off the label is cleared once, and debugVisible stops it being
			// cleared again every tick.
			if (Game.showFPS) {
				fpsLabel.setText(""+Game.fps+" FPS / frame time:"+Game.fmt.format(Game.frameTime * 1000) + "ms");
				fpsLabel.pack();
				debugVisible = true;
			} else {
				if (debugVisible) {
					fpsLabel.setText("");
					debugVisible = false;
				}
			}
			return ret;
		}
		
		/**
		 * @see xap.MainDialog#allocateSprite(Object)
		 */
		public Sprite allocateSprite(Object owner) {
			return gamePanel.allocateSprite(owner);
		}
		
		/**
		 * @see xap.MainDialog#shake(int, int)
		 */
		public void shake(int duration, int amplitude) {
			gamePanel.shake(duration, amplitude);
		}
		
		/**
		 * @see xap.MainDialog#updateRegistrationDetails(RegistrationDetails)
		 */
		public void updateRegistrationDetails(RegistrationDetails details) {
			mainMenu.updateRegistrationDetails(details);
		}
		
		/**
		 * @see xap.GameEventListener#onEndGame()
		 */
		public void onEndGame() throws Exception {
			// The main menu appears when a game ends and hides again in onNewGame.
			mainMenu.setVisible(true);
		}

		/**
		 * @see xap.GameEventListener#onEndLevel()
		 */
		public void onEndLevel() throws Exception {
		}

		/**
		 * @see xap.GameEventListener#onGameOver()
		 */
		public void onGameOver() throws Exception {
		}


		/**
		 * @see xap.GameEventListener#onPlayerDeath()
		 */
		public void onPlayerDeath() throws Exception {
		}


		/**
		 * @see xap.GameEventListener#onPlayerSpawn()
		 */
		public void onPlayerSpawn() throws Exception {
		}

		
		/**
		 * @see xap.GameEventListener#onIntermission()
		 */
		public void onIntermission() throws Exception {
		}

		/**
		 * @see xap.GameEventListener#onNewGame()
		 */
		public void onNewGame() throws Exception {
			mainMenu.setVisible(false);
		}

		/**
		 * @see xap.GameEventListener#onNewLevel()
		 */
		public void onNewLevel() throws Exception {
		}

		/**
		 * @see xap.GameEventListener#onLastBlobDeath()
		 */
		public void onLastBlobDeath() throws Exception {
		}
		
	}

	/** The instance */
	private transient MainDialogInstance instance;
	
	/**
	 * Constructor for MainDialogFeature.
	 */
	public MainDialogFeature() {
		super();
	}

	/**
	 * Constructor for MainDialogFeature.
	 * @param name
	 */
	public MainDialogFeature(String name) {
		super(name);
	}

	/**
	 * @see com.shavenpuppy.jglib.Resource#register()
	 */
	public void register() {
		super.register();
		
		// Only one MainDialogFeature may be registered at a time; spawn() reaches it through this
		// static field.
		assert feature == null;
		feature = this;
		
		GameModeFeature.addGameEventListener(this);
	}

	/**
	 * @see com.shavenpuppy.jglib.Resource#deregister()
	 */
	public void deregister() {
		super.deregister();
		feature = null;
		
		GameModeFeature.removeGameEventListener(this);
	}
	
	/**
	 * Spawn a new main dialog instance
	 * @return MainDialog
	 * @throws Exception
	 */
	public static MainDialog spawn() throws Exception {
		// Valid only between register() and deregister(); outside that window feature is null.
		return feature.doSpawn();
	}

	/**
	 * Spawn a new main dialog instance
	 * @return MainDialogInstance
	 * @throws Exception
	 */
	private MainDialogInstance doSpawn() throws Exception {
		// Each call replaces the instance, so only the latest dialog receives forwarded game
		// events.
		instance = new MainDialogInstance();
		return instance;
	}
	
	/**
	 * @see xap.GameEventListener#onEndGame()
	 */
	public void onEndGame() throws Exception {
		super.onEndGame();
		// Game events are forwarded only once spawn() has created an instance; before that,
		// instance is null.
		instance.onEndGame();
	}

	/**
	 * @see xap.GameEventListener#onEndLevel()
	 */
	public void onEndLevel() throws Exception {
		super.onEndLevel();
		instance.onEndLevel();
	}

	/**
	 * @see xap.GameEventListener#onGameOver()
	 */
	public void onGameOver() throws Exception {
		super.onGameOver();
		instance.onGameOver();
	}

	/**
	 * @see xap.GameEventListener#onNewGame()
	 */
	public void onNewGame() throws Exception {
		super.onNewGame();
		instance.onNewGame();
	}

	/**
	 * @see xap.GameEventListener#onPlayerDeath()
	 */
	public void onPlayerDeath() throws Exception {
		super.onPlayerDeath();
		instance.onPlayerDeath();
	}

	/**
	 * @see xap.GameEventListener#onPlayerSpawn()
	 */
	public void onPlayerSpawn() throws Exception {
		super.onPlayerSpawn();
		instance.onPlayerSpawn();
	}

	/**
	 * @see xap.GameEventListener#onNewLevel()
	 */
	public void onNewLevel() throws Exception {
		super.onNewLevel();
		instance.onNewLevel();
	}

	/**
	 * @see xap.GameEventListener#onIntermission()
	 */
	public void onIntermission() throws Exception {
		super.onIntermission();
		instance.onIntermission();
	}
	
	/**
	 * @see xap.GameEventListener#onLastBlobDeath()
	 */
	public void onLastBlobDeath() throws Exception {
		super.onLastBlobDeath();
		instance.onLastBlobDeath();
	}

}
