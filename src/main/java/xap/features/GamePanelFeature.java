/*
 * Runs the main play screen as a single registered feature that spawns one panel and forwards
 * every game event to it. Each tick, the panel turns the mouse position into a fixed-point world
 * target. It picks a crosshair from nearby entities, steers the player from the bindings, moves
 * the camera eye, advances the world and counts down any screen shake. Rendering draws the battle
 * zone through a perspective projection offset by the eye and the shake. States move STOPPED →
 * PLAYING → LEVEL_ENDED → INTERMISSION → PLAYING, and from GAME_OVER back to STOPPED. register
 * must run before spawn, and spawn must run before any forwarded event.
 */
package xap.features;

import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.interpolators.CosineInterpolator;
import com.shavenpuppy.jglib.sprites.Sprite;
import com.shavenpuppy.jglib.sprites.SpriteImage;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.vector.ReadableVector3i;
import com.shavenpuppy.jglib.vector.Vector3i;

import java.util.ArrayList;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.Point;

import xap.BattleZone;
import xap.Bindings;
import xap.Blob;
import xap.ControlPanel;
import xap.Entity;
import xap.Feature;
import xap.FluxMouse;
import xap.Game;
import xap.GameEventListener;
import xap.GamePanel;
import xap.Gidrah;
import xap.Powerup;
import xap.SpecialEffect;
import xap.Ticker;
import xap.gui.Component;
import xap.gui.Interface;
import xap.gui.MouseAdapter;
import xap.gui.MousePointer;
import xap.gui.Panel;

/**
 * GamePanel feature
 */
public class GamePanelFeature extends Feature {

	/**
	 * Serial version
	 */
	public static final long serialVersionUID = 1L;

	/**
	 * The one registered feature: set by register, cleared by deregister, and dereferenced by
	 * spawn and getInstance.
	 */
	private static GamePanelFeature feature;
	
	/**
	 * Scratch point for the mouse's screen location, shared by all instances because it is static.
	 */
	private static final Point tempPoint = new Point();

	/**
	 * Ticks counted only while PLAYING; getTix returns the count and clears it.
	 */
	private static int tix;
	
	/*

	States

	 */

	private static final int STOPPED = 0;
	private static final int PLAYING = 1;
	private static final int LEVEL_ENDED = 2;
	private static final int INTERMISSION = 3;
	private static final int GAME_OVER = 4;

	/**
	 * Null until doSpawn runs; every event forwarder below dereferences it.
	 */
	private transient GamePanelInstance instance;

	/**
	 * Instance
	 */
	private class GamePanelInstance extends Panel implements GamePanel, GameEventListener {

		private int state;
		private ControlPanel controlPanel;
		private BattleZone battleZone;
		/**
		 * World point under the mouse in fixed point, recomputed each PLAYING tick.
		 */
		private final Vector3i target = new Vector3i();
		private final Vector3i eye = new Vector3i();
		private final Vector3i eyeDest = new Vector3i();
		/**
		 * While the player spawns, the eye eases from eyeSource to eyeDest over zoomDuration
		 * ticks, counted by eyeTick.
		 */
		private final Vector3i eyeSource = new Vector3i();
		private int eyeTick;
		private int zoomDuration;
		/**
		 * Refilled by EntityFeature.calculateProximity each tick with the entities near the
		 * target.
		 */
		private final ArrayList targeted = new ArrayList(32);
		/**
		 * A non-zero shakeDuration means shaking; shakeX and shakeY hold the last random offset so
		 * odd ticks can reverse it.
		 */
		private int shakeDuration;
		private int shakeMagnitude;
		private int shakeTick;
		private float shakeX;
		private float shakeY;
		/**
		 * Set by onGameOver; while in GAME_OVER, the tick ends the game once this is null or has
		 * passed the threshold.
		 */
		private SpecialEffect gameOverEffect;

		private MousePointer crosshairDefault;		
		private MousePointer crosshairTarget;		
		private MousePointer crosshairFriendly;		
		
		/**
		 * EventHandler
		 */
		private class EventHandler extends MouseAdapter {
			EventHandler() {
			}

			public boolean leftButtonClicked(Component src, int x, int y, int clickCount) {
				// Clicking during game over ends the game without waiting for the effect.
				if (state == GAME_OVER) {
					// Hack!
					Game.endGame();
				}
				return false;
			}

		}

		private final EventHandler eventHandler = new EventHandler();

		/**
		 * Constructor
		 */
		public GamePanelInstance() throws Exception {
			// Both subparts must exist before createGUI, which adds the control panel's component.
			controlPanel = ControlPanelFeature.spawn();
			battleZone = BattleZoneFeature.spawn();
			createGUI();
			initEvents();
			crosshairDefault = new MousePointer((SpriteImage) Resources.get("spriteimage.crosshair_default"));
			crosshairDefault.create();
			crosshairTarget = new MousePointer((SpriteImage) Resources.get("spriteimage.crosshair_target"));
			crosshairTarget.create();
			crosshairFriendly = new MousePointer((SpriteImage) Resources.get("spriteimage.crosshair_friendly"));
			crosshairFriendly.create();
		}

		/**
		 * Create GUI and populate
		 */
		private void createGUI() throws Exception {
			setVisible(false);
			setSize(800, 600);
			Component controlPanelComponent = controlPanel.getComponent();
			addChild(controlPanelComponent);
			// Sits 5 pixels above the bottom of the 600-high panel; a component 100 high gets y =
			// 495.
			controlPanelComponent.setY(600 - (controlPanelComponent.getHeight() + 5));
			controlPanelComponent.setDelegate(this);
			layout();
		}

		/**
		 * Initialize the event listeners
		 */
		private void initEvents() {
			addMouseListener(eventHandler);
		}

		/**
		 * @return Component
		 */
		public Component getComponent() {
			return this;
		}

		/**
		 * @see xap.gui.Component#doTick()
		 */
		protected boolean doTick() {
			try {
				// Only PLAYING adds to tix, but the other live states still animate; STOPPED
				// returns false without animating.
				switch (state) {
				case STOPPED:
					assert false : "Shouldn't tick if game is stopped.";
					return false;
				case LEVEL_ENDED:
					break;
				case PLAYING:
					tix += Game.getOptions().getTicksPerFrame();
					break;
				case INTERMISSION:
					break;
				case GAME_OVER:
					break;
				default:
					assert false : "Illegal state: " + state;
					return true;
				}
				doAnimationTick();
				return true;
			} catch (Exception e) {
				// Wraps checked exceptions, since doTick declares none.
				throw new RuntimeException(e);	// HACK
			}
		}

		/**
		 * @return Vector3i
		 */
		public ReadableVector3i getEyeLocation() {
			return eye;
		}

		/**
		 * Do an animation tick
		 * @throws Exception
		 */
		private void doAnimationTick() throws Exception {

			if (Game.isPaused()) {
				return;
			}

			if (state == PLAYING) {
				// Mouse offset from the screen centre (400, 300), converted to fixed point and
				// added to the eye; a mouse 100 pixels right of centre gives target x =
				// fpValue(100) + eye x.
				getScreenLocation(tempPoint);
				tempPoint.translate(FluxMouse.getX(), FluxMouse.getY());
				target.set(
					FPMath.fpValue(tempPoint.getX() - 400) + eye.getX(),
					FPMath.fpValue(tempPoint.getY() - 300) + eye.getY(),
					0
				);

				// Check proximity of mouse to enemies
				EntityFeature.calculateProximity(target.getX(), target.getY(), FPMath.FOUR, targeted);
				int n = targeted.size();
				// Reset to the default each tick, then replaced by the first Gidrah or Blob found;
				// a Powerup doesn't break, so a later entity can still override it.
				setMousePointer(crosshairDefault);
				for (int i = 0; i < n; i++) {
					Entity ent = (Entity) targeted.get(i);
					if (ent instanceof Gidrah) {
						setMousePointer(crosshairTarget);
						break;
					} else if (ent instanceof Blob) {
						setMousePointer(crosshairFriendly);
						((Blob) ent).displayName();
						break;
					} else if (ent instanceof Powerup) {
						setMousePointer(crosshairFriendly);
						((Powerup) ent).displayName();
					}
				}

				if (Game.getPlayer().isSpawning()) {
					// The mouse is held at the centre while the player spawns.
					FluxMouse.setPosition(400, 300);
					// When zoomDuration is 0 this is true at once, so the eye jumps straight to
					// the target.
					if (eyeTick >= zoomDuration) {
						eye.set(target);
						Game.getPlayer().setBeamInTarget(target.getX(), target.getY());
					} else {
						eyeTick += Game.getOptions().getTicksPerFrame();
						// Progress as a fixed-point fraction: 15 of 30 ticks gives fpValue(0.5).
						int ratio = FPMath.fpValue((float) eyeTick / zoomDuration);
						eye.set(
							CosineInterpolator.instance.interpolate(eyeSource.getX(), eyeDest.getX(), ratio),
							CosineInterpolator.instance.interpolate(eyeSource.getY(), eyeDest.getY(), ratio),
							0
						);
					}
				} else if (Game.getPlayer().isAlive()) {

					Game.getPlayer().setTarget(target.getX(), target.getY());

					boolean thrust = false;
					if (Bindings.isThrustDown()) {

						Game.getPlayer().accelerate(target.getX(), target.getY());

						thrust = true;

					} else {

						// Key steering aims one unit from the player's own position; up beats down
						// and left beats right, so both pressed keys of a pair count as one.
						int tx = Game.getPlayer().getPosition().getX();
						int ty = Game.getPlayer().getPosition().getY();
						if (Bindings.isThrustUpDown()) {
							ty += FPMath.ONE;
							thrust = true;
						} else if (Bindings.isThrustDownDown()) {
							ty -= FPMath.ONE;
							thrust = true;
						}
						if (Bindings.isThrustLeftDown()) {
							tx -= FPMath.ONE;
							thrust = true;
						} else if (Bindings.isThrustRightDown()) {
							tx += FPMath.ONE;
							thrust = true;
						}
						if (thrust) {
							Game.getPlayer().accelerate(tx, ty);
						}

					}

					// Deceleration applies only when neither the thrust button nor a direction key
					// set thrust.
					if (!thrust) {
						Game.getPlayer().decelerate();
					}

					// Firing is ignored while the console is open.
					if (Bindings.isShootDown() && !Interface.isConsoleVisible()) {
						Game.getPlayer().fireLaser(target);
					}

					if (Bindings.getFixedEye()) {
						eye.set(
							Game.getPlayer().getPosition().getX(),
							Game.getPlayer().getPosition().getY(),
							0
						);
					} else {
						// Addition binds tighter than the shift, so this is the midpoint: player x
						// 10 and target x 20 give eye x 15.
						eye.set(
							Game.getPlayer().getPosition().getX() + target.getX() >> 1,
							Game.getPlayer().getPosition().getY() + target.getY() >> 1,
							0
						);
					}

				} else if (Game.getPlayer().isDying()) {
					// A dying player takes no input, but the camera still follows it.
					Game.getPlayer().decelerate();
					if (Bindings.getFixedEye()) {
						eye.set(
							Game.getPlayer().getPosition().getX(),
							Game.getPlayer().getPosition().getY(),
							0
						);
					} else {
						eye.set(
							Game.getPlayer().getPosition().getX() + target.getX() >> 1,
							Game.getPlayer().getPosition().getY() + target.getY() >> 1,
							0
						);
					}
				}
			} else if (state == GAME_OVER) {
				// End the game once the game over effect has moved past the threshold, or at once
				// when the effect failed to spawn
				if (gameOverEffect == null || gameOverEffect.getPosition().getY() > FPMath.fpValue(636+28)) {
					// Hack!
					Game.endGame();
					// Returning here skips the world tick and the shake countdown.
					return;
				}
				
			}

			// Reached only when not paused, so the world stops while paused.
			Ticker.tick();

			if (shakeDuration != 0) {
				shakeTick += Game.getOptions().getTicksPerFrame();
				// The shake ends once shakeTick passes the duration; renderBackground then stops
				// offsetting.
				if (shakeTick > shakeDuration) {
					shakeDuration = 0;
				}
			}
		}

		/**
		 * @return Sprite
		 */
		public Sprite allocateSprite(Object owner) {
			// Sprites come from the battle zone, so it draws them in its render.
			return battleZone.allocateSprite(owner);
		}

		/**
		 * @see xap.gui.Component#renderBackground()
		 */
		protected void renderBackground() {
			assert state != STOPPED;

			GL11.glMatrixMode(GL11.GL_PROJECTION);
			GL11.glPushMatrix();
			GL11.glLoadIdentity();
			
			float div = 1f / 64f;
			// The near plane is at 8, with half-width 800/64 = 12.5; at the depth of 256 used
			// below, that widens to 400, so one world unit maps to one pixel on an 800×600 view.
			GL11.glFrustum(-800 * div, 800 * div, -600 * div, 600 * div, 8, 256 * 256);
			GL11.glMatrixMode(GL11.GL_MODELVIEW);

			// The finally restores both matrix stacks and leaves MODELVIEW current even if
			// rendering throws.
			try {
				GL11.glPushMatrix();
				float x = FPMath.floatValue(-eye.getX());
				float y = FPMath.floatValue(-eye.getY());
				if (shakeDuration > 0) {
					// Even ticks pick a new offset within ±magnitude/2, where magnitude fades from
					// shakeMagnitude to 0 along a cosine curve; odd ticks apply the opposite of
					// that offset, so the view jitters around the eye.
					if ((shakeTick & 1) == 0) {
						float magnitude = CosineInterpolator.instance.interpolate(shakeMagnitude, 0f, (float) shakeTick / shakeDuration);
						shakeX = (float) (magnitude * (Math.random() - 0.5));
						shakeY = (float) (magnitude * (Math.random() - 0.5));
						x += shakeX;
						y += shakeY;
					} else {
						x -= shakeX;
						y -= shakeY;
					}
				}
				GL11.glTranslatef(x, y, -256);
				battleZone.render();
			} finally {
				GL11.glPopMatrix();
				GL11.glMatrixMode(GL11.GL_PROJECTION);
				GL11.glPopMatrix();
				GL11.glMatrixMode(GL11.GL_MODELVIEW);
			}
			// Drawn after the matrices are restored, so the eye and shake do not move these
			// effects.
			SpecialEffectFeature.renderForegroundEffects();
		}

		/**
		 * Shake the screen
		 * @param duration How long to shake it (ticks)
		 * @param magnitude How much to shake it (pixels)
		 */
		public void shake(int duration, int magnitude) {
			// An overlapping shake extends the current one and keeps the larger magnitude without
			// resetting shakeTick: shaking for 30 ticks, then shake(20, 5), gives 50.
			if (shakeDuration > 0) {
				shakeDuration += duration;
				if (magnitude > shakeMagnitude) {
					shakeMagnitude = magnitude;
				}
			} else {
				shakeTick = 0;
				shakeDuration = duration;
				shakeMagnitude = magnitude;
			}
		}

		/**
		 * Stops the screen from shaking completely.
		 */
		private void stopShake() {
			shakeDuration = 0;
			shakeMagnitude = 0;
			shakeTick = 0;
		}
		
		/**
		 * @see xap.GameEventListener#onEndGame()
		 */
		public void onEndGame() throws Exception {
			assert state != STOPPED;
			// Removes the effect so the next game starts without it.
			if (gameOverEffect != null) {
				gameOverEffect.remove();
				gameOverEffect = null;
			}
			setVisible(false);
			stopShake();
			// Mouse tracking is switched back on when the panel is hidden.
			FluxMouse.setTrackingEnabled(true);
			state = STOPPED;
		}

		/**
		 * @see xap.GameEventListener#onEndLevel()
		 */
		public void onEndLevel() throws Exception {
			// Ignored unless PLAYING, so a level end during game over keeps GAME_OVER.
			if (state == PLAYING) {
				state = LEVEL_ENDED;
			}
		}

		/**
		 * @see xap.GameEventListener#onGameOver()
		 */
		public void onGameOver() throws Exception {
			assert state != STOPPED;
			state = GAME_OVER;
			try {
				// The effect starts at x = half of 800 pixels in fixed point; if spawning fails,
				// the field stays null and the next tick ends the game.
				gameOverEffect = ((SpecialEffectFeature) Resources.get("gameover.effect")).spawn(
					FPMath.fpValue(800) >> 1, 0, 0, 0, FPMath.ONE, 0, true
				);
			} catch (Exception e) {
				Game.handleException(e);
			}
		}

		/**
		 * @see xap.GameEventListener#onNewGame()
		 */
		public void onNewGame() throws Exception {
			assert state == STOPPED;
			setVisible(true);
			// The eye starts at the centre of the battle zone.
			eyeDest.set(BattleZone.FPWIDTH >> 1, BattleZone.FPHEIGHT >> 1, 0);
			eye.set(eyeDest);
			state = PLAYING;
		}

		/**
		 * @see xap.GameEventListener#onNewLevel()
		 */
		public void onNewLevel() throws Exception {
			// Entered from INTERMISSION, or directly while still PLAYING.
			assert state == INTERMISSION || state == PLAYING;
			state = PLAYING;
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
			assert state == PLAYING;
		}

		/**
		 * @see xap.GameEventListener#onIntermission()
		 */
		public void onIntermission() throws Exception {
			// Valid only after onEndLevel has moved PLAYING to LEVEL_ENDED.
			assert state == LEVEL_ENDED;
			state = INTERMISSION;
		}

		/**
		 * @throws Exception
		 */
		public void onLastBlobDeath() throws Exception {
		}

	}
	//= End of inner class GamePanelInstance

	/**
	 * Constructor for GamePanelFeature.
	 */
	public GamePanelFeature() {
		super();
	}

	/**
	 * @see xap.Feature#Feature(String)
	 */
	public GamePanelFeature(String name) {
		super(name);
	}

	/**
	 * @see xap.Feature#register()
	 */
	public void register() {
		super.register();

		// Only one feature may be registered at a time.
		assert feature == null;
		feature = this;
		
		// The feature itself listens and passes each event to the instance.
		GameModeFeature.addGameEventListener(this);
	}

	/**
	 * @see xap.Feature#deregister()
	 */
	public void deregister() {
		super.deregister();
		feature = null;
		
		GameModeFeature.removeGameEventListener(this);
	}

	/**
	 * Spawn the active game panel
	 * @return GamePanelFeature instance
	 */
	public static GamePanel spawn() throws Exception {
		// Each call builds a new panel that replaces the stored instance.
		return feature.doSpawn();
	}

	/**
	 * Spawn the game panel
	 * @return {@link xap.features.GamePanelFeature.GamePanelInstance}
	 * @throws Exception
	 */
	private GamePanelInstance doSpawn() throws Exception {
		instance = new GamePanelInstance();
		return instance;
	}

	/**
	 * @see xap.GameEventListener#onEndGame()
	 */
	public void onEndGame() throws Exception {
		// Each forwarder runs the superclass handler first, then the panel's.
		super.onEndGame();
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

	/**
	 * @return GamePanel
	 */
	public static GamePanel getInstance() {
		// Returns the most recently spawned panel, or null before the first spawn.
		return feature.instance;
	}

	/**
	 * Returns the ticks accumulated while playing since the last call, and resets the count
	 */
	public static int getTix() {
		int oldTix = tix;
		tix = 0;
		return oldTix;
	}
	
}
//= End of GamePanelFeature.java
