/*
 * Runs the end-of-level sequence in standard mode. When a level ends, the feature opens a
 * full-screen dialog that steps through MESSAGE, BONUS, WAITING, CLOSING and DONE. A step moves on
 * after a mouse click, after the dialog's own 200-tick timer, or once every blob bonus reaches a
 * given state. In BONUS each surviving blob gets a BlobBonus with its own chain of phases: a
 * shrinking ring, then a sprite and a score award, then an expanding ring. The dialog ticks and
 * renders the bonuses and a private sprite engine, and DONE closes it and asks the game mode for a
 * new level.
 */
package xap.modes.standard;

import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.interpolators.CosineInterpolator;
import com.shavenpuppy.jglib.interpolators.LinearInterpolator;
import com.shavenpuppy.jglib.opengl.GLFont;
import com.shavenpuppy.jglib.sprites.Sprite;
import com.shavenpuppy.jglib.sprites.StaticSpriteEngine;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.vector.Vector3i;

import java.util.ArrayList;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.Color;

import xap.Blob;
import xap.Feature;
import xap.Game;
import xap.features.BlobFeature;
import xap.gui.Component;
import xap.gui.Dialog;
import xap.gui.Label;
import xap.gui.MouseAdapter;

/**
 * End of level bonus, for standard mode
 */
public class EndOfBonusFeature extends Feature {

	public static final long serialVersionUID = 1L;

	/**
	 * The end of level dialog
	 */
	private class EndOfLevelDialog extends Dialog {

		/**
		 * The blob bonus (converts a Blob into a bonus)
		 */
		private class BlobBonus {
			
			/**
			 * Location
			 */
			int x, y;
			
			/**
			 * Ticker
			 */
			int tick;
			
			/**
			 * Phase duration
			 */
			int duration;
			
			/**
			 * Current phase
			 */
			int phase;
			
			/**
			 * Sprite
			 */
			Sprite sprite;
			
			/**
			 * Shadow sprite
			 */
			Sprite shadowSprite;
			
			/**
			 * The blob
			 */
			Blob blob;
			
			/**
			 * Advanced phase
			 */
			boolean advanced;

			/**
			 * Constructor for BlobBonus.
			 * @param x The blob location
			 * @param y The blob location
			 */
			BlobBonus(int x, int y, Blob b) {
				this.x = x;
				this.y = y;
				this.blob = b;
				// Each new bonus takes the shared delay and raises it by 5, so bonuses created in
				// order wait 0, 5, 10, ... ticks before their res-in starts, and they appear one
				// after another from left to right.
				duration = delayResInDuration;
				delayResInDuration += 5;
				// The first phase is set directly rather than through startPhase, so the staggered
				// delay above stays as this phase's duration.
				this.phase = DELAY_RES_IN;
				// Both sprites stay inactive until ANIMATE places and activates them; the shadow
				// is scaled by FPMath.TWO and put on layer -2.
				sprite = spriteEngine.allocate(this);
				sprite.setActive(false);
				shadowSprite = spriteEngine.allocate(this);
				shadowSprite.setActive(false);
				shadowSprite.setScale(FPMath.TWO);
				shadowSprite.setLayer(-2);
			}
			
			/**
			 * @return True if this bonus is done
			 */
			boolean isDone() {
				if (phase == BONUS_DONE) {
					return true;
				} 
				return false;
			}
			
			/**
			 * @return True if this bonus is ready for next phase
			 */
			boolean isReady() {
				if (phase == ANIMATE) {
					return true;
				}
				return false;
			}
			
			/**
			 * Tick this bonus for a single tick
			 */
			void tick() {
				// A duration of -1 holds the bonus in its phase (ANIMATE or BONUS_DONE); only
				// finishResIn or the dialog's CLOSING step can move it on.
				if (duration == -1) {
					return;
				}
				tick ++;
				// The speed shift adds extra ticks per call, so with a shift of 1 a 15-tick phase
				// ends after 8 calls (tick 16 > 15).
				tick += Game.getOptions().getSpeedShift();
				// The test is strictly greater, so a duration of 0 still lasts one call, and at
				// normal speed a duration of 15 ends on the 16th call.
				if (tick > duration) {
					nextPhase();
				}
			}
			
			/**
			 * End the current phase
			 */
			void endPhase() {
				// Only leaving DELAY_RES_OUT does real work: the sprites are freed there, so
				// RES_OUT and BONUS_DONE draw only the ring and must not touch sprite or
				// shadowSprite.
				switch (phase) {

				case DELAY_RES_IN:
					break;
				case RES_IN:
					break;
				case ANIMATE:
					break;
				case RES_OUT:
					break;
				case DELAY_RES_OUT:
					sprite.deallocate();
					sprite = null;
					shadowSprite.deallocate();
					shadowSprite = null;
					break;

				default:
					assert false;
				}
			}
			
			/**
			 * Start the current phase
			 */
			void startPhase() {
				tick = 0;
				switch(phase) {
				case RES_IN:
					duration = 15; // Res-in duration
					break;
				case ANIMATE:
					// The award grows with the level: at level 2 a blob gives 100 + 2*50 = 200
					// points and a golden one gives 2000. The running total drives the label,
					// while each award also goes to the game mode's score.
					int bonus = (100 + Game.getCurrentLevel() * 50);
					if (blob.isGolden()) 
						bonus *= 10;
					totalBonus += bonus;
					bonusPointsLabel.setText("Bonus "+totalBonus);
					Game.getGameMode().addScore(bonus);
					Game.getGameMode().onBlobBonus();
					// With -1, tick() no longer advances, so the bonus stays here until the
					// dialog's CLOSING step pushes it on.
					duration = -1; // Must be triggered manually
					sprite.setActive(true);
					shadowSprite.setActive(true);
					sprite.setLocation(x, y, 0);
					shadowSprite.setLocation(x, y, 0);
					sprite.setAnimation(blobFeature.getBlobAnimationResource());
					shadowSprite.setAnimation(blobFeature.getBlobShadowAnimationResource());
					
					// Play an appropriate sound
					if (!advanced) {
						blobFeature.squeak(new Vector3i(FPMath.fpValue(x - 400) + Game.getPlayer().getPosition().getX(), 0, 0));
					}					
					Label l = new Label(blob.getCuteName());
					l.setForegroundColor(new Color(255, 255, 255, 255));
					l.setAlignment(1); // Centred
					// The name label is 80 wide and starts 40 left of x, so it is centred over the
					// blob, 48 above it.
					l.setLocation(x - 40, y - 48);
					l.pack().setWidth(80).layout();
					l.setDelegate(EndOfLevelDialog.this);
					EndOfLevelDialog.this.addChild(l);
					break;
				case DELAY_RES_OUT:
					// Res-out delays are staggered the same way as res-in, 0, 5, 10, ..., in the
					// order in which CLOSING visits the bonuses.
					duration = delayResOutDuration;
					delayResOutDuration += 5;
					break;
				case RES_OUT:
					duration = 15;
					break;
				case BONUS_DONE:
					duration = -1; // Triggered manually
					break;
				default:
					assert false;
				}
			}

			/**
			 * Skip to the next phase
			 */
			void nextPhase() {
				// Relies on the phase constants running from 0 to 5 in order; advancing from
				// BONUS_DONE would reach the default case in endPhase.
				endPhase();
				phase ++;
				startPhase();
			}

			/**
			 * Render
			 */
			void render() {
				switch(phase) {
				case RES_IN:
					renderResIn();
					break;
				case RES_OUT:
					renderResOut();
					break;
				case DELAY_RES_OUT:
					break;
				case ANIMATE:
					break;
				case DELAY_RES_IN:
					break;
				case BONUS_DONE:
					break;
				default:
					assert false;
				}
			}
			
			/**
			 * Res-in rendering: get smaller
			 */
			void renderResIn() {
				GL11.glEnable(GL11.GL_BLEND);
				GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
				GL11.glBegin(GL11.GL_QUAD_STRIP);
				// Res-in draws a band between the radius at this tick and the radius at the
				// previous tick, which shrinks from 512 to 0 along a cosine curve. The inner r0
				// vertices fade in linearly from alpha 0 to 255 over the phase while the outer r1
				// vertices stay clear, giving a blue band that closes on the blob.
				float r0 = CosineInterpolator.instance.interpolate(512f, 0f, tick / (float)duration);
				float r1 = CosineInterpolator.instance.interpolate(512f, 0f, (tick - 1) / (float)duration);
				// The loop makes 65 angle steps from 0 to 65536 inclusive, and each step adds one
				// inner and one outer vertex to the quad strip.
				for (int a = 0; a <= 65536; a += 1024) {
					GL11.glColor4ub((byte)0, (byte)0, (byte)255, (byte)LinearInterpolator.instance.interpolate(0f, 255f, tick / (float)duration));
					GL11.glVertex2f(x + FPMath.floatValue(FPMath.cos(a)) * r0, y + FPMath.floatValue(FPMath.sin(a)) * r0);
					GL11.glColor4ub((byte)0, (byte)0, (byte)255, (byte)0);
					GL11.glVertex2f(x + FPMath.floatValue(FPMath.cos(a)) * r1, y + FPMath.floatValue(FPMath.sin(a)) * r1);
				}
				GL11.glEnd();
			}
			
			/**
			 * Res-out rendering: get bigger
			 */
			void renderResOut() {
				GL11.glEnable(GL11.GL_BLEND);
				GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
				GL11.glBegin(GL11.GL_QUAD_STRIP);
				// Res-out mirrors res-in: the radius grows from 0 to 512, so r1 from the previous
				// tick is the inner edge. In magenta, that inner edge fades from opaque to clear
				// while the outer edge stays clear.
				float r0 = CosineInterpolator.instance.interpolate(0f, 512f, tick / (float)duration);
				float r1 = CosineInterpolator.instance.interpolate(0f, 512f, (tick - 1) / (float)duration);
				for (int a = 0; a <= 65536; a += 1024) {
					GL11.glColor4ub((byte)255, (byte)0, (byte)255, (byte)0);
					GL11.glVertex2f(x + FPMath.floatValue(FPMath.cos(a)) * r0, y + FPMath.floatValue(FPMath.sin(a)) * r0);
					GL11.glColor4ub((byte)255, (byte)0, (byte)255, (byte)LinearInterpolator.instance.interpolate(255f, 0f, tick / (float)duration));
					GL11.glVertex2f(x + FPMath.floatValue(FPMath.cos(a)) * r1, y + FPMath.floatValue(FPMath.sin(a)) * r1);
				}
				GL11.glEnd();
			}

			/**
			 * Finish res in
			 */
			void finishResIn() {
				// Only bonuses still waiting or resing in jump straight to ANIMATE. The current
				// phase is ended first, and advanced marks the skip so that no squeak plays;
				// bonuses already in ANIMATE or later are left alone.
				switch(phase) {
				case DELAY_RES_IN:
					// fall through
				case RES_IN:
					endPhase();
					phase = ANIMATE;
					advanced = true;
					startPhase();
					break;
				default:
					break;
				}
			}
		}
		
		/**
		 * The blob bonuses
		 */
		private final ArrayList blobBonuses = new ArrayList(16);
		
		/**
		 * The Phase
		 */
		private int phase;
		
		/**
		 * Phase timer
		 */
		private int tick;
		
		/**
		 * Horizontal pixel gap between neighbouring blob bonuses, also used to centre the row in
		 * BONUS.
		 */
		private final static int BLOB_SPACING = 80;
		
		/**
		 * End of level message label
		 */
		private Label endOfLevelMessageLabel;
		
		/**
		 * Blobs remaining label
		 */
		private Label blobsRemainingLabel;
		
		/**
		 * Bonus point label
		 */
		private Label bonusPointsLabel;
		
		/**
		 * Font to use 
		 */
		private GLFont font;
		
		/**
		 * Our private sprite engine
		 */
		private StaticSpriteEngine spriteEngine;
		
		/**
		 * The blob feature
		 */
		private BlobFeature blobFeature;
		
		/**
		 * Variable delay duration
		 */
		private int delayResInDuration;
		/**
		 * Shared res-out delay, raised by 5 for each bonus that enters DELAY_RES_OUT; like
		 * delayResInDuration, it starts at 0 in each new dialog.
		 */
		private int delayResOutDuration;
		
		/**
		 * Total bonus so far
		 */
		private int totalBonus;
		
		/**
		 * Do the next phase
		 */
		private boolean doNextPhase;
		
		/**
		 * Tick for auto phase advance
		 */
		private int phaseAdvanceTick;
		
		/**
		 * Blob bonus phases
		 */
		private final static int
			DELAY_RES_IN = 0,
			RES_IN = 1,
			ANIMATE = 2,
			DELAY_RES_OUT = 3,
			RES_OUT = 4,
			BONUS_DONE = 5;
		
		/**
		 * Clicks advance the dialog one phase at a time up to CLOSING; from CLOSING on, clicks are
		 * ignored and only doTick moves on to DONE.
		 */
		private class EventHandler extends MouseAdapter {
			public boolean leftButtonClicked(Component src, int x, int y, int clickCount) {
				if (phase >= CLOSING) {
					return false;
				}
				nextPhase();
				return false;
			}
	
		}
		
		private final EventHandler eventHandler = new EventHandler();

		/**
		 * Constructor for EndOfLevelDialog.
		 */
		public EndOfLevelDialog() throws Exception {
			super("EOL Bonus");
			font = (GLFont) Resources.get("impact-plain-24.glfont");
			blobFeature = (BlobFeature) Resources.get("blob");
			this.endOfLevelMessageLabel = new Label();
			blobsRemainingLabel = new Label();
			bonusPointsLabel = new Label();
			setSize(800, 600);
			// This runs MESSAGE before the sprite engine is created; MESSAGE uses no sprites, but
			// a sprite-using first phase would need the engine built earlier.
			startPhase();
			
			addMouseListener(eventHandler);
			
			// Initialize a new sprite engine
			spriteEngine = new StaticSpriteEngine(false, 32, Game.getOptions().getTicksPerFrame());
			spriteEngine.create();
		}

		/**
		 * Closing also releases the dialog's own sprite engine
		 * @see xap.gui.Dialog#close()
		 */
		public void close() {
			super.close();
			spriteEngine.destroy();
		}
		
		/**
		 * Next phase
		 */
		public void nextPhase() {
			endPhase();
			// Relies on the dialog phase constants running from 0 to 4 in order.
			phase++;
			startPhase();
		}
		
		private void startPhase() {
			tick = 0;
			switch(phase) {
			case MESSAGE:
				// The level number is shown one-based, so level index 2 shows "End of level 3".
				Game.getPlayer().endLevel();
				endOfLevelMessageLabel.setFont(font);
				endOfLevelMessageLabel.setText("End of level "+(Game.getCurrentLevel() + 1));
				endOfLevelMessageLabel.setSize(800, 50);
				endOfLevelMessageLabel.setAlignment(1); // Centred
				endOfLevelMessageLabel.setLocation(0, 400);
				endOfLevelMessageLabel.setDelegate(this);
				addChild(endOfLevelMessageLabel);
				break;
				
			case BONUS:
				try {
					// An intermission failure is passed to Game.handleException, and the bonus row
					// is still built.
					Game.getGameMode().doIntermission();
				} catch (Exception e) {
					Game.handleException(e);
				}
				// The row spans (n-1) gaps. With 3 blobs the width is 160, so the left edge is
				// (800-160)/2 = 320, and the blobs sit at x 320, 400 and 480 with y 260.
				final int blobBonusesWidth = BlobFeature.getNumBlobs() * BLOB_SPACING - BLOB_SPACING;
				for (int i = 0; i < BlobFeature.getNumBlobs(); i ++) {
					blobBonuses.add(new BlobBonus(i * BLOB_SPACING + ((800 - blobBonusesWidth) >> 1), 260, BlobFeature.getBlob(i)));
				}
				blobsRemainingLabel.setFont(font);
				// The text depends on the count: no blobs, the single blob by name, or the number
				// of blobs.
				switch(BlobFeature.getNumBlobs()) {
				case 0:
					blobsRemainingLabel.setText("No Fluffies remain alive!");
					break;
				case 1:
					blobsRemainingLabel.setText("Only "+BlobFeature.getBlob(0).getCuteName()+" remains alive");
					break;
				default:
					blobsRemainingLabel.setText(BlobFeature.getNumBlobs()+" Fluffies remain alive");
					break;
				}
				blobsRemainingLabel.setSize(800, 50);
				blobsRemainingLabel.setAlignment(1); // Centred
				blobsRemainingLabel.setLocation(0, 300);
				blobsRemainingLabel.setDelegate(this);
				addChild(blobsRemainingLabel);
				bonusPointsLabel.setFont(font);
				bonusPointsLabel.setText("");
				bonusPointsLabel.setSize(800, 50);
				bonusPointsLabel.setAlignment(1); // Centred
				bonusPointsLabel.setLocation(0, 160);
				bonusPointsLabel.setDelegate(this);
				addChild(bonusPointsLabel);
				break;
				
			case WAITING:
				// nothing to do
				break;
				
			// By this point endPhase(BONUS) has forced every bonus into ANIMATE, and WAITING
			// leaves them there, so one nextPhase per bonus starts the staggered res-out chain.
			case CLOSING:
				int n = blobBonuses.size();
				for (int i = 0; i < n; i ++) {
					((BlobBonus)blobBonuses.get(i)).nextPhase();
				}
				break;
				
			case DONE:
				// DONE closes the dialog, destroying its sprite engine, before the game mode
				// builds the next level; failures go to Game.handleException.
				close();
				try {
					Game.getGameMode().doNewLevel();
				} catch (Exception e) {
					Game.handleException(e);
				}
				break;
				
			default:
				assert false;

			}
		}
		
		private void endPhase() {
			switch(phase) {
			case MESSAGE:
				break;
			case BONUS:
				// Leaving BONUS, whether by click, by timer or by all bonuses reaching ANIMATE,
				// makes any bonus still delayed or resing in jump to ANIMATE and award its points.
				int n = blobBonuses.size();
				for (int i = 0; i < n; i ++) {
					((BlobBonus)blobBonuses.get(i)).finishResIn();
				}
				break;
			case WAITING:
				// nothing to do
				break;
				
			case CLOSING:
				// Clears the sprite engine before DONE's close() destroys it.
				spriteEngine.clear();
				break;
				
			// DONE has no case here, so endPhase must not run while the phase is DONE; both the
			// click handler and the timer stop at CLOSING.
			default:
				assert false;
			}
		}
		
		/**
		 * Override doTick()
		 * @see xap.gui.Dialog#doTick()
		 */
		protected boolean doTick() {
			super.doTick();
		// Clicks do not reset this counter, so the timer fires every 201 ticks whenever the phase
		// last changed; after a click at counter 150, the next phase gets only 51 ticks.
		phaseAdvanceTick ++;
			if (phaseAdvanceTick > 200) {
				phaseAdvanceTick = 0;
				if (phase < CLOSING) {
					nextPhase();
				}
			}
			// The bonuses tick before the phase checks, so the ready and done tests see this
			// tick's state.
			int n = blobBonuses.size();
			for (int i = 0; i < n; i ++) {
				((BlobBonus)blobBonuses.get(i)).tick();
			}
			spriteEngine.tick();
			switch(phase) {
			// BONUS ends once every bonus is in ANIMATE; with no blobs the loop is empty, and the
			// dialog moves to WAITING on the first tick.
			case BONUS:
				for (int i = 0; i < n; i ++) {
					if (!((BlobBonus)blobBonuses.get(i)).isReady()) {
						return true;
					}
				}
				nextPhase();
				break;
			// CLOSING ends once every bonus reaches BONUS_DONE, and nextPhase then enters DONE,
			// which closes the dialog.
			case CLOSING:
				for (int i = 0; i < n; i ++) {
					if (!((BlobBonus)blobBonuses.get(i)).isDone()) {
						return true;
					}
				}
				nextPhase();
				doNextPhase = true;
				break;
			}
			return true;
		}
		
		/**
		 * Override renderSelf()
		 * @see xap.gui.Dialog#renderSelf()
		 */
		protected void renderSelf() {
			// The rings are drawn after the dialog itself and before the sprite engine, so the
			// sprites appear over the rings.
			super.renderSelf();
			final int n = blobBonuses.size();
			for (int i = 0; i < n; i ++) {
				((BlobBonus)blobBonuses.get(i)).render();
			}
			spriteEngine.render();
		}

	}

	/**
	 * The dialog instance
	 */
	private transient EndOfLevelDialog instance;
	
	private static EndOfBonusFeature feature;
	
	/**
	 * Phases of bonus game
	 */
	private static final int
		MESSAGE = 0,
		BONUS = 1,
		WAITING = 2,
		CLOSING = 3,
		DONE = 4;
	
	/**
	 * Constructor for EndOfBonusFeature.
	 */
	public EndOfBonusFeature() {
		super();
	}

	/**
	 * Constructor for EndOfBonusFeature.
	 * @param name
	 */
	public EndOfBonusFeature(String name) {
		super(name);
	}
	
	/* (non-Javadoc)
	 * @see xap.Feature#register()
	 */
	public void register() {
		super.register();
		// Only one instance may be registered at a time; deregister clears the static reference
		// again.
		assert feature == null;
		feature = this;
	}
	
	/* (non-Javadoc)
	 * @see xap.Feature#deregister()
	 */
	public void deregister() {
		super.deregister();
		feature = null;
	}

	/**
	 * @throws java.lang.Exception
	 * @see xap.Feature#onEndLevel()
	 */
	public void onEndLevel() throws Exception {
		// A new dialog is made for each level, so the staggered delays and the bonus total restart
		// at zero.
		instance = new EndOfLevelDialog();
		instance.open();
	}

	/* (non-Javadoc)
	 * @see xap.Feature#onGameOver()
	 */
	public void onGameOver() throws Exception {
		super.onGameOver();
		// A game over while the dialog is open closes it, which also releases its sprite engine.
		if (instance != null) {
			instance.close();
		}
	}

}
