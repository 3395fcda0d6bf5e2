/*
 * Builds the heads-up strip across the top of the screen from textured GUI pieces: score, lives,
 * smart bombs, shields bar and level number. One registered feature is kept in a static field, and
 * spawn() delegates to it to build a ControlPanelInstance, so register() must have run first. On
 * each tick the instance asks PlayerFeature and then the current game mode to push values through
 * its ControlPanel setters into pending fields. It compares those with the last shown values and
 * updates only the widgets whose value changed. The mirrored panel classes compile display lists
 * that reflect a small texture region to draw a frame larger than the stored artwork.
 */
package xap.features;

import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.opengl.GLDisplayList;
import com.shavenpuppy.jglib.opengl.GLFont;
import com.shavenpuppy.jglib.opengl.GLTexture;
import com.shavenpuppy.jglib.sprites.Animation;
import com.shavenpuppy.jglib.sprites.Sprite;
import com.shavenpuppy.jglib.sprites.StaticSpriteEngine;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import static org.lwjgl.opengl.GL11.*;
import org.lwjgl.util.Color;

import xap.ControlPanel;
import xap.Feature;
import xap.Game;
import xap.gui.Component;
import xap.gui.Label;
import xap.gui.Panel;
import xap.gui.Picture;

/**
 * Control panel for the top of the screen.
 */
public class ControlPanelFeature extends Feature {

	public static final long serialVersionUID = 1L;

	/** THE feature */
	private static ControlPanelFeature feature;

	/** Number formatter */
	private final static NumberFormat nf = new DecimalFormat();
	static {
		// Turns on grouping separators, so a score such as 1234567 is shown with the default
		// locale's thousands separators instead of as one run of digits.
		nf.setGroupingUsed(true);
	}

	/** Current control panel instance */
	private transient ControlPanelInstance instance;
	
	/** Mirrored Y panel */
	private class MirroredYPanel extends Panel {

		/**
		 * Compiled once in the constructor and replayed on every render, so the texture region
		 * cannot change after construction.
		 */
		private GLDisplayList displayList;
		
		/**
		 * Construct a mirrored Y panel, using a portion of the specified texture.
		 * @param texture
		 * @param tx0 texture minimum x
		 * @param ty0 texture minimum y
		 * @param tx1 texture maximum x
		 * @param ty1 texture maximum y
		 * @throws Exception
		 */
		public MirroredYPanel(final GLTexture texture, final int tx0, final int ty0, final int tx1, final int ty1) throws Exception {
			// Math.abs allows a reversed region: the lives panel passes tx0=256 and tx1=82, giving
			// a width of 174 with the texture flipped horizontally. Height is doubled for the
			// mirrored half, so (82,0,256,27) gives 174 x 54.
			setSize(Math.abs(tx1 - tx0), (ty1 - ty0) * 2);
			displayList = new GLDisplayList() {
				protected void drawGraphics() {
					glEnable(GL_TEXTURE_2D);
					texture.render();
					glBegin(GL_QUADS);
					// Pixel coordinates are divided by the texture size to get the 0..1 texture
					// coordinates OpenGL expects.
					float txf0 = (float) tx0 / texture.getWidth();
					float tyf0 = (float) ty0 / texture.getHeight();
					float txf1 = (float) tx1 / texture.getWidth();
					float tyf1 = (float) ty1 / texture.getHeight();
					// The first quad spans y 0..h/2 with ty1 at y=0 and ty0 at the middle. The
					// second runs from ty0 at the middle back to ty1 at y=h, so the two halves
					// reflect each other across the centre line.
					glTexCoord2f(txf0, tyf1);glVertex2i(0, 0);
					glTexCoord2f(txf1, tyf1);glVertex2i(getWidth(), 0);
					glTexCoord2f(txf1, tyf0);glVertex2i(getWidth(), getHeight() / 2);
					glTexCoord2f(txf0, tyf0);glVertex2i(0, getHeight() / 2);
					glTexCoord2f(txf0, tyf0);glVertex2i(0, getHeight() / 2);
					glTexCoord2f(txf1, tyf0);glVertex2i(getWidth(), getHeight() / 2);
					glTexCoord2f(txf1, tyf1);glVertex2i(getWidth(), getHeight());
					glTexCoord2f(txf0, tyf1);glVertex2i(0, getHeight());
					glEnd();
					glDisable(GL_TEXTURE_2D);					
				}
			};
			displayList.create();
		}

		protected void renderSelf() {
			// Dims the frame to alpha 192 while the owning dialog is inactive.
			setGLColor(255, 255, 255, getDialog().isActive() ? 255 : 192);
			displayList.render();			
		}
		
	}

	/**
	 * Mirrored panel
	 */
	private class MirroredXYPanel extends Panel {

		private GLDisplayList displayList;
		
		/**
		 * Construct a mirrored panel, using a portion of the specified texture.
		 * @param texture
		 * @param tx0 texture minimum x
		 * @param ty0 texture minimum y
		 * @param tx1 texture maximum x
		 * @param ty1 texture maximum y
		 * @throws Exception
		 */
		public MirroredXYPanel(final GLTexture texture, final int tx0, final int ty0, final int tx1, final int ty1) throws Exception {
			// Both dimensions are doubled because four quarter quads are drawn from one region;
			// (0,0,81,27) gives a 162 x 54 frame.
			setSize((tx1 - tx0) * 2, (ty1 - ty0) * 2);
			displayList = new GLDisplayList() {
				protected void drawGraphics() {
					glEnable(GL_TEXTURE_2D);
					texture.render();
					glBegin(GL_QUADS);
					float txf0 = (float) tx0 / texture.getWidth();
					float tyf0 = (float) ty0 / texture.getHeight();
					float txf1 = (float) tx1 / texture.getWidth();
					float tyf1 = (float) ty1 / texture.getHeight();
					// In the left quarters x=0 maps to txf1 and w/2 to txf0, while the right
					// quarters run txf0 to txf1. The two sides meet at the tx0 edge as mirror
					// images.
					glTexCoord2f(txf1, tyf1);glVertex2i(0, 0);
					glTexCoord2f(txf0, tyf1);glVertex2i(getWidth() / 2, 0);
					glTexCoord2f(txf0, tyf0);glVertex2i(getWidth() / 2, getHeight() / 2);
					glTexCoord2f(txf1, tyf0);glVertex2i(0, getHeight() / 2);
					glTexCoord2f(txf0, tyf1);glVertex2i(getWidth() / 2, 0);
					glTexCoord2f(txf1, tyf1);glVertex2i(getWidth(), 0);
					glTexCoord2f(txf1, tyf0);glVertex2i(getWidth(), getHeight() / 2);
					glTexCoord2f(txf0, tyf0);glVertex2i(getWidth() / 2, getHeight() / 2);

					// The quads between h/2 and h map ty0 to ty1 in the opposite direction to the
					// lower pair, which adds the vertical reflection.
					glTexCoord2f(txf0, tyf0);glVertex2i(getWidth() / 2, getHeight() / 2);
					glTexCoord2f(txf1, tyf0);glVertex2i(getWidth(), getHeight() / 2);
					glTexCoord2f(txf1, tyf1);glVertex2i(getWidth(), getHeight());
					glTexCoord2f(txf0, tyf1);glVertex2i(getWidth() / 2, getHeight());
					glTexCoord2f(txf1, tyf0);glVertex2i(0, getHeight() / 2);
					glTexCoord2f(txf0, tyf0);glVertex2i(getWidth() / 2, getHeight() / 2);
					glTexCoord2f(txf0, tyf1);glVertex2i(getWidth() / 2, getHeight());
					glTexCoord2f(txf1, tyf1);glVertex2i(0, getHeight());

					glEnd();
					glDisable(GL_TEXTURE_2D);					
				}
			};
			displayList.create();
		}

		protected void renderSelf() {
			setGLColor(255, 255, 255, getDialog().isActive() ? 255 : 192);
			displayList.render();			
		}
		
	}
	
	/**
	 * Counter
	 */
	private class Counter extends Panel {

		/** Static sprite engine */
		private StaticSpriteEngine spriteEngine;

		/**
		 * Caps each counter at eight icons; the sprite array and the sprite engine capacity both
		 * use this value.
		 */
		private final static int MAX_UNITS = 8;
		private final Sprite[] sprite = new Sprite[MAX_UNITS];
		private int numUnits;

		private Animation animation;
		private Picture label;

		/**
		 * Create a counter display
		 * @param animation
		 * @param originX start offset
		 * @param originY start offset
		 * @param offsetX distance between each counter item
		 * @throws Exception
		 */
		public Counter(Animation animation, int originX, int originY, int offsetX) throws Exception {
			// The engine is sized for exactly MAX_UNITS sprites, one per possible icon.
			spriteEngine = new StaticSpriteEngine(false, MAX_UNITS, Game.getOptions().getTicksPerFrame());
			spriteEngine.create();

			// Add units
			for (int i = 0; i < MAX_UNITS; i ++) {
				sprite[i] = spriteEngine.allocate(this);
				sprite[i].setAnimation(animation);
				sprite[i].setVisible(false);
				// Each icon uses its own sequence index i of the shared animation.
				sprite[i].setSequence(i % MAX_UNITS);
				sprite[i].setLocation(originX, originY, 0);
				// Icons are laid out offsetX apart; with the arguments (12, 12, 8) used below,
				// they sit at x = 12, 20, ..., 68.
				originX += offsetX;
			}
		}

		public void setNumUnits(int newNumUnits) {
			// Clamps to 0..8, so 10 shows eight icons and -1 shows none.
			newNumUnits = Math.max(0, Math.min(MAX_UNITS, newNumUnits));
			// Visibility is touched only when the count changes. Because numUnits starts at 0 with
			// every sprite hidden, a first call with 0 correctly does nothing.
			if (numUnits != newNumUnits) {
				numUnits = newNumUnits;
				for (int i = 0; i < numUnits; i ++) {
					sprite[i].setVisible(true);
				}
				for (int i = numUnits; i < MAX_UNITS; i ++) {
					sprite[i].setVisible(false);
				}
			}
		}

		protected boolean doTick() {
			spriteEngine.tick();
			return true;
		}

		protected void renderSelf() {
			spriteEngine.render();
			// After the sprites draw, this sets alpha blending and modulate texture mode again for
			// the drawing that follows.
			glEnable(GL_BLEND);
			glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
			glTexEnvi (GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, GL_MODULATE);
		}

	}

	/**
	 * Label Panel
	 */
	private class LabelPanel extends Panel {

		private GLDisplayList displayList;
		
		/**
		 * Construct a label panel, using a portion of the specified texture.
		 * @param texture
		 * @param tx0 texture minimum x
		 * @param ty0 texture minimum y
		 * @param tx1 texture maximum x
		 * @param ty1 texture maximum y
		 * @throws Exception
		 */
		public LabelPanel(final GLTexture texture, final int tx0, final int ty0, final int tx1, final int ty1) throws Exception {
			// An unmirrored label uses the region at its natural size as a single quad.
			setSize(tx1 - tx0, ty1 - ty0);
			displayList = new GLDisplayList() {
				protected void drawGraphics() {
					glEnable(GL_TEXTURE_2D);
					texture.render();
					glBegin(GL_QUADS);
					float txf0 = (float) tx0 / texture.getWidth();
					float tyf0 = (float) ty0 / texture.getHeight();
					float txf1 = (float) tx1 / texture.getWidth();
					float tyf1 = (float) ty1 / texture.getHeight();
					glTexCoord2f(txf0, tyf1);glVertex2i(0, 0);
					glTexCoord2f(txf1, tyf1);glVertex2i(getWidth(), 0);
					glTexCoord2f(txf1, tyf0);glVertex2i(getWidth(), getHeight());
					glTexCoord2f(txf0, tyf0);glVertex2i(0, getHeight());
					glEnd();
					glDisable(GL_TEXTURE_2D);					
				}
			};
			displayList.create();
		}
		
		protected void renderSelf() {
			displayList.render();			
		}
	}
	
	/**
	 * Low High display
	 */
	private class ShieldsDisplay extends Panel {

		int shields;
		int tx0, tx1, ty0, ty1, size;
		GLTexture texture;
		
		/**
		 * Construct the shields display
		 * @param texture
		 * @param tx0 texture minimum x
		 * @param ty0 texture minimum y
		 * @param tx1 texture maximum x
		 * @param ty1 texture maximum y
		 * @throws Exception
		 */
		public ShieldsDisplay(GLTexture texture, int tx0, int ty0, int tx1, int ty1) throws Exception {
			this.tx0 = tx0;
			this.ty0 = ty0;
			this.tx1 = tx1;
			this.ty1 = ty1;
			this.texture = texture;
			// size is the bar width at full shields; it is also the x extent of the quad drawn in
			// renderSelf.
			size = tx1 - tx0;
			setSize(size, ty1 - ty0);
		}
		
		protected void renderSelf() {
			glEnable(GL_TEXTURE_2D);
			texture.render();
			// Vertex alpha is 0xe0 while the dialog is active and 0x20 while it is not.
			byte shade = (byte) (getDialog().isActive() ? 0xe0 : 0x20);
			glTexEnvi (GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, GL_MODULATE);
			glBegin(GL_QUADS);
			float txf0 = (float) tx0 / texture.getWidth();
			float tyf0 = (float) ty0 / texture.getHeight();
			float txf1 = (float) tx1 / texture.getWidth();
			float tyf1 = (float) ty1 / texture.getHeight();
			// The left vertices are red and the right ones pale yellow, so GL_MODULATE tints the
			// texture with a horizontal red-to-yellow gradient.
			glColor4ub((byte) 0xff, (byte) 0x00, (byte) 0x00, shade);
			glTexCoord2f(txf0, tyf1);glVertex2i(0, 0);
			glColor4ub((byte) 0xff, (byte) 0xff, (byte) 0x80, shade);
			glTexCoord2f(txf1, tyf1);glVertex2i(size, 0);
			glColor4ub((byte) 0xff, (byte) 0xff, (byte) 0x80, shade);
			glTexCoord2f(txf1, tyf0);glVertex2i(size, getHeight());
			glColor4ub((byte) 0xff, (byte) 0x00, (byte) 0x00, shade);
			glTexCoord2f(txf0, tyf0);glVertex2i(0, getHeight());
			glEnd();
			glDisable(GL_TEXTURE_2D);					
			// Resets the current colour to opaque white so later components are not tinted by the
			// last vertex colour.
			setGLColor(255, 255, 255, 255);			
		}
		
		/**
		 * Set the bar value
		 * @param newShields
		 * @param maxShields
		 */
		public void setShields(int newShields, int maxShields) {
			// Clamps the value to 0..maxShields. Worked example with size 72 (219-147): 30 of 120
			// gives 30*72/120 = 18 pixels wide.
			newShields = Math.max(0, Math.min(newShields, maxShields));
			shields = newShields;
			// Multiplying before dividing keeps integer precision; dividing first would give 0 for
			// any value below maxShields.
			setWidth(shields * size / maxShields);
		}
	}

	/**
	 * The control panel
	 */
	private class ControlPanelInstance extends Panel implements ControlPanel {

		/** GUI texture */
		private GLTexture gui_bits1 = (GLTexture) Resources.get("gui_bits1.texture");

		/** Texture for left-hand scoring bit */
		private GLTexture gui_bits2 = (GLTexture) Resources.get("gui_bits2.texture");
		
		/** Texture for right-hand level bit */
		private GLTexture gui_bits3 = (GLTexture) Resources.get("gui_bits3.texture");

		/**
		 * Pending values written by the setters during the stats callbacks in doTick and read back
		 * in the same tick.
		 */
		private int newScore, newLives, newSmartBombs, newShields, newMaxShields, newLevel;
		
		private MirroredYPanel shieldsPanel;
		private LabelPanel shieldsLabelPanel;
		private ShieldsDisplay shieldsDisplay;

		private MirroredYPanel livesPanel;
		private LabelPanel livesLabelPanel;
		private Counter livesCounter;

		private MirroredXYPanel smartsPanel;
		private LabelPanel smartsLabelPanel;
		private Counter smartsCounter;
		
		private MirroredXYPanel scorePanel;
		private xap.gui.Label scoreDisplay;

		private MirroredXYPanel levelPanel;
		private LabelPanel levelLabelPanel;
		private xap.gui.Label levelDisplay;
		
		/**
		 * Construct the control panel
		 * The only trick here is that we duplicate some elements left-to-right and top-to-bottom
		 * @throws Exception
		 */
		public ControlPanelInstance() throws Exception {
			// Created first so the score and level blocks below can configure and attach them.
			scoreDisplay = new Label();
			levelDisplay = new Label();
			
			// Shields
			shieldsPanel = new MirroredYPanel(gui_bits1, 82, 0, 256, 27);
			shieldsLabelPanel = new LabelPanel(gui_bits1, 98, 40, 142, 60);
			shieldsLabelPanel.setLocation(22, 19);
			shieldsPanel.addChild(shieldsLabelPanel);
			shieldsDisplay = new ShieldsDisplay(gui_bits1, 147, 40, 219, 64);
			shieldsDisplay.setLocation(73, 15);
			shieldsPanel.addChild(shieldsDisplay);
			// Blocks are laid out left to right at x = 0 (score), 208 (lives), 376 (smarts), 532
			// (shields) and 698 (level).
			shieldsPanel.setLocation(532, 12);
			
			// Lives
			livesPanel = new MirroredYPanel(gui_bits1, 256, 0, 82, 27);
			livesLabelPanel = new LabelPanel(gui_bits1, 2, 40, 46, 60);
			livesLabelPanel.setLocation(31, 19);
			livesPanel.addChild(livesLabelPanel);
			// Life icons start at (12,12) inside the counter and are spaced 8 pixels apart.
			livesCounter = new Counter((Animation) Resources.get("gui_lives.animation"), 12, 12, 8);
			livesCounter.setBounds(75, 16, 128, 24);
			livesPanel.addChild(livesCounter);
			livesPanel.setLocation(208, 12);
			
			// Smart Bombs
			smartsPanel = new MirroredXYPanel(gui_bits1, 0, 0, 81, 27);
			smartsLabelPanel = new LabelPanel(gui_bits1, 50, 40, 94, 60);
			smartsLabelPanel.setLocation(20, 19);
			smartsPanel.addChild(smartsLabelPanel);
			smartsCounter = new Counter((Animation) Resources.get("gui_smarts.animation"), 12, 12, 8);
			smartsCounter.setBounds(65, 13, 128, 28);
			smartsPanel.addChild(smartsCounter);
			smartsPanel.setLocation(376, 12);

			// Score
			scorePanel = new MirroredXYPanel(gui_bits2, 0, 0, 110, 35);
			scorePanel.addChild(scoreDisplay);
			scoreDisplay.setAlignment(2).setBounds(36, 16, 148, 36);
			scorePanel.setLocation(0, 5);

			// Level
			levelPanel = new MirroredXYPanel(gui_bits3, 0, 0, 40, 47);
			levelLabelPanel = new LabelPanel(gui_bits1, 218, 42, 251, 59);
			levelLabelPanel.setLocation(23, 50);
			levelPanel.addChild(levelLabelPanel);
			levelDisplay.setAlignment(1).setBounds(24, 21, 30, 28);
			// A negative y lets the taller level frame, 80 x 94 from the doubled 40 x 47 region,
			// extend above the strip.
			levelPanel.setLocation(698, -7);
			levelPanel.addChild(levelDisplay);

			scoreDisplay.setFont((GLFont) Resources.get("impact-plain-32.glfont")).setForegroundColor(new Color(255, 255, 255, 224));
			levelDisplay.setFont((GLFont) Resources.get("impact-plain-24.glfont")).setForegroundColor(new Color(255, 255, 255, 224));
			
			scoreDisplay.setText("0");
			// Starts at "1" because the level number is stored zero-based and shown plus one.
			levelDisplay.setText("1");
			
			addChild(scorePanel);
			addChild(livesPanel);
			addChild(smartsPanel);
			addChild(shieldsPanel);
			addChild(levelPanel);

			// Fixes the strip at 800 x 80, offset 8 pixels right.
			setSize(800, 80).setX(8);
		}
		
		public Component getComponent() {
			return this;
		}

		/**
		 * The stats callbacks run first so the comparisons below see this tick's values; widgets
		 * are touched only on change.
		 */
		protected boolean doTick() {
			
			// Update the stats
			PlayerFeature.displayStats(this);

			// Update the lives display
			if (newLives != oldLives) {
				// Shows one fewer icon than the lives value: 3 lives gives two icons, and 0 lives
				// gives -1, which the counter clamps to none.
				livesCounter.setNumUnits(newLives - 1);
				oldLives = newLives;
			}

			// Update the smart bombs display
			if (newSmartBombs != oldSmartBombs) {
				smartsCounter.setNumUnits(newSmartBombs);
				oldSmartBombs = newSmartBombs;
			}
			
			// Update the shields display
			if (newShields != oldShields || newMaxShields != oldMaxShields) {
				shieldsDisplay.setShields(newShields, newMaxShields);
				oldShields = newShields;
				oldMaxShields = newMaxShields;
			}
			
			// Update the score display
			Game.getGameMode().displayStats(this);
			// The game mode's displayStats runs after PlayerFeature's, so any score it sets
			// replaces the earlier one before this comparison.
			if (newScore != oldScore) {
				scoreDisplay.setText(nf.format(newScore));
				oldScore = newScore;
			}
			
			// Update the level display
			if (newLevel != oldLevel) {
				// Level 0 is shown as "1", matching the initial text.
				levelDisplay.setText(String.valueOf(newLevel + 1));
				oldLevel = newLevel;
			}
			// Lets Panel tick the child components after the stats are applied.
			return super.doTick();
		}

		/**
		 * The setters only record values; the display changes on the next doTick.
		 */
		public void setLives(int lives) {
			newLives = lives;
		}

		public void setShields(int shields, int maxShields) {
			newShields = shields;
			newMaxShields = maxShields;
		}

		public void setSmartBombs(int smartBombs) {
			 newSmartBombs = smartBombs;
		}

		public void setLevelNumber(int level) {
			newLevel = level;
		}

		public void setScore(int score) {
			newScore = score;
		}

		/**
		 * The last shown values start at zero, so a first value of zero causes no update; the
		 * initial texts "0" and "1" and the hidden counters already match that state.
		 */
		private int oldScore, oldLives, oldSmartBombs, oldLevel, oldShields, oldMaxShields;

	}

	/**
	 * Construct the Control Panel Feature
	 */
	public ControlPanelFeature() {
	}

	/**
	 * Construct the Control Panel Feature
	 * @param name
	 */
	public ControlPanelFeature(String name) {
		super(name);
	}
	
	public void deregister() {
		super.deregister();
		// Clearing the static allows a later feature to register without tripping the assertion in
		// register().
		feature = null;
		GameModeFeature.removeGameEventListener(this);
	}

	public void register() {
		super.register();
		// Only one control panel feature may be registered at a time; this is checked only when
		// assertions are enabled.
		assert feature == null;
		feature = this;
		GameModeFeature.addGameEventListener(this);
	}

	/**
	 * Spawn a control panel
	 */
	public static ControlPanel spawn() throws Exception {
		// If no feature is registered, feature is null and this call throws a
		// NullPointerException.
		return feature.doSpawn();
	}

	private ControlPanelInstance doSpawn() throws Exception {
		// Each spawn builds a new panel and replaces the stored instance reference.
		instance = new ControlPanelInstance();
		return instance;
	}

}
