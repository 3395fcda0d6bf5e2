/*
 * Shows paged game instructions as text areas and sprites, acting as the viewer that HelpResource
 * fills. The constructor loads the help resource for the full or demo game, resets HelpResource
 * and builds the buttons and a sprite engine. It then shows the first page. Next and Prev hand
 * this window to HelpResource.next/prev, and afterwards button enabling is refreshed from whether
 * more or earlier pages exist. Each doTick advances the sprite engine and renderForeground draws
 * it. The inner handler also supports picking, moving and resizing sprites and text areas while
 * reporting their coordinates in coordsLabel.
 */
package xap.menu;

import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.sprites.Animation;
import com.shavenpuppy.jglib.sprites.Sprite;
import com.shavenpuppy.jglib.sprites.SpriteImage;
import com.shavenpuppy.jglib.sprites.StaticSpriteEngine;

import java.util.ArrayList;
import java.util.Iterator;

import org.lwjgl.util.Color;

import xap.Game;
import xap.gui.CommandButton;
import xap.gui.CommandButtonListener;
import xap.gui.Component;
import xap.gui.DragListener;
import xap.gui.Label;
import xap.gui.MouseAdapter;
import xap.gui.TextArea;
import xap.gui.Window;
import xap.resources.HelpResource;
import xap.resources.InstructionResource;

/**
 * Game mode help dialog display
 */
public class HelpWindow extends Window implements HelpResource.HelpViewer, InstructionResource.InstructionViewer {

	// Components

	private final TextArea taInstructions = new TextArea();
	private CommandButton closeButton = new CommandButton("Close");
	private CommandButton nextButton = new CommandButton("Next");
	private CommandButton prevButton = new CommandButton("Prev");
	private Label coordsLabel;

	/**
	 * Sprite engine to display slides
	 */
	private StaticSpriteEngine spriteEngine;

	/**
	 * Sprites
	 */
	private ArrayList sprites = new ArrayList(32);

	// Debug positioning
	private static final boolean DEBUG = false;
	
	/**
	 * Event handler
	 */
	private class EventHandler extends MouseAdapter implements CommandButtonListener, DragListener {

		public boolean leftButtonClicked(Component src, int x, int y, int clickCount) {
			if (src == HelpWindow.this) {
				int n = sprites.size();
				for (int i=0; i<n; i++) {
					Sprite s = (Sprite) sprites.get(i);
					int xx = s.getX();
					int yy = s.getY();
					// Hit test is an 8-pixel box around the sprite's position. For a sprite at
					// (100, 50), x 92..108 and y 42..58 hit, and the first sprite in list order
					// wins.
					if (x >= xx - 8 && x <= xx + 8 && y >= yy - 8 && y <= yy + 8) {
						coordsLabel.setText(new StringBuffer("Sprite[X:").append(s.getX()).append(", Y:").append(s.getY()).append("]").toString());
						coordsLabel.pack();
						return false;
					}
				}
				// Reached only for a click on the window itself that hits no sprite. Clicks on a
				// text area highlight it and return false below.
				return true;
			}
			
			// Highlight the clicked text area and show its bounds
			src.setBackgroundColor(new Color(0,0,255,192));
			coordsLabel.setText(new StringBuffer("Text[X:").append(src.getX()).append(", Y:").append(src.getY()).append(", W:").append(src.getWidth()).append("]").toString());
			coordsLabel.pack();
			return false;
		}

		public boolean selected(CommandButton cb) {
			if (cb == closeButton)
				close();
			else if (cb == nextButton)
				next();
			else if (cb == prevButton)
				prev();
			return false;
		}

		private int dragOriginX, dragOriginY;
		private int originalWidth; // Original width, when resizing
		private boolean doingDrag;
		private boolean resizing;
		private Sprite dragSprite;
		
		// Various Drag stuff

		public boolean dragBegin(Component src, int x, int y, int buttonFlags) {
			dragOriginX = x;
			dragOriginY = y;
			if (src == HelpWindow.this) {
				int n = sprites.size();
				for (int i=0; i<n; i++) {
					Sprite s = (Sprite) sprites.get(i);
					int xx = s.getX();
					int yy = s.getY();
					if (x >= xx - 8 && x <= xx + 8 && y >= yy - 8 && y <= yy + 8) {
						dragSprite = s;
						return false;
					}
				}
				return true;
			}
			// Resizing starts only in a 16x16 corner: x within 16 of the width and y at most 16.
			// For a 200-wide area, x must be at least 184.
			resizing = x >= src.getWidth()-16 && y <= 16;
			if (resizing)
				originalWidth = src.getWidth();
			src.setBackgroundColor(new Color(0,0,255,192));
			return false;
		}

		public boolean dragDrop(Component target, int x, int y, Component source, int buttonFlags) {
			return false;
		}

		public boolean dragEnd(Component src, int buttonFlags) {
			if (src != HelpWindow.this)
				src.setBackgroundColor(new Color(0,0,255,128));
			return false;
		}

		public boolean dragEnter(Component target, int x, int y, Component source, int buttonFlags) {
			return false;
		}

		public boolean dragLeave(Component target, int x, int y, Component source, int buttonFlags) {
			return false;
		}

		public boolean dragWithin(Component target, int x, int y, Component source, int buttonFlags) {
			// Guards against re-entry while this handler is moving or resizing a component, so one
			// drag event is handled at a time.
			if (doingDrag)
				return false;
			doingDrag = true;
			if (source == HelpWindow.this) {
				dragSprite.setLocation(x,y,0);
				coordsLabel.setText(new StringBuffer("Sprite X:").append(x).append(" Y:").append(y).toString());
			} else {
				if (resizing)
					source.setWidth(originalWidth + x - dragOriginX);
				else
					source.setLocation(source.getX()+x-dragOriginX, source.getY()+y-dragOriginY);
				coordsLabel.setText(new StringBuffer("Text[X:").append(source.getX()).append(", Y:").append(source.getY()).append(", W:").append(source.getWidth()).append("]").toString());
			}
			coordsLabel.pack();
			doingDrag = false;
			return false;
		}
	}

	private final EventHandler eventHandler = new EventHandler();
	
	private ArrayList textAreas = new ArrayList(5);

	public HelpWindow() throws Exception {
		super("Instructions");
		// Called only to load the named help resource; the returned value is not kept.
		Resources.get(Game.isRegistered() ? "help-full" : "help-demo");
		HelpResource.reset();
		createGUI();
		initEvents();
		open();
	}

	private void createGUI() throws Exception {
		setSize(650, 450).setBorder(5, 5, 5, 5);
		centre();
		addChild(closeButton);
		addChild(prevButton);
		addChild(nextButton);
		// Buttons are laid right to left, 110 apart with 100-pixel widths, leaving 10-pixel gaps.
		// In the 650-wide window: Close at 530, Next at 420, Prev at 310.
		closeButton.pack().setWidth(100).setLocation(getWidth()-120, 0);
		nextButton.pack().setWidth(100).setLocation(closeButton.getX() - 110, 0);
		prevButton.pack().setWidth(100).setLocation(nextButton.getX() - 110, 0);
		spriteEngine = new StaticSpriteEngine(true, 32, Game.getOptions().getTicksPerFrame());
		spriteEngine.create();
		// Empties all page lists before the first page is requested. The sprite engine must
		// already exist because clear() calls into it.
		clear();
		next();
	}

	private void initEvents() {
		closeButton.addCommandButtonListener(eventHandler);
		nextButton.addCommandButtonListener(eventHandler);
		prevButton.addCommandButtonListener(eventHandler);
	}

	private void enableControls() {
		nextButton.setEnabled(HelpResource.hasMoreInstructions());
		prevButton.setEnabled(HelpResource.hasLessInstructions());		
	}
	
	/* (non-Javadoc)
	 * @see xap.gui.Window#doTick()
	 */
	protected boolean doTick() {
		super.doTick();
		spriteEngine.tick();
		return true;
	}
	
	private void next() {
		HelpResource.next(this);
		enableControls();
	}
	
	private void prev() {
		HelpResource.prev(this);
		enableControls();
	}

	// InstructionViewer stuff
	
	public void clear() {
		Iterator i = textAreas.iterator();
		while (i.hasNext()) {
			// Each text area is removed from the window before the list is emptied; clearing the
			// list alone would leave them displayed.
			removeChild((Component) i.next());
		}
		textAreas.clear();
		spriteEngine.clear();
		sprites.clear();
	}
	
	public InstructionResource.InstructionViewer getInstructionViewer() {
		return this;
	}
	
	public void addText(String text, int x, int y, int width) {
		TextArea ta = new TextArea(text);
		addChild(ta);
		// Width is set before layout() so the text is laid out at the requested width.
		ta.setWidth(width);
		ta.layout();
		ta.setClipped(true);
		ta.setLocation(x,y);
		textAreas.add(ta);
	}
	
	/* (non-Javadoc)
	 * @see xap.gui.Component#renderForeground()
	 */
	protected void renderForeground() {
		spriteEngine.render();
	}
	
	public void addSprite(SpriteImage spriteImage, Animation animation, int x, int y) {
		Sprite sprite = spriteEngine.allocate(this);
		sprite.setLocation(x,y,0);
		// A non-null image takes precedence; the animation is used only when no image is given.
		if (spriteImage != null)
			sprite.setImage(spriteImage);
		else
			sprite.setAnimation(animation);
		sprites.add(sprite);
	}

}
