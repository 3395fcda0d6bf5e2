/*
 * Slides a text console on and off screen, shows recent output lines and passes typed commands to
 * ConsoleListeners. Bytes arrive through write, either directly or through the ConsoleOutput
 * stream, which also copies them to the stream it wraps; each newline hands the buffered text to
 * println. println appends to lines and sets textUpdated, and renderSelf then rebuilds the
 * GLString rows lazily under the same lock. show and hide only flip state and reset timer, and
 * doTick animates the move over the following half second.
 */
package xap.gui;

import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.interpolators.CosineInterpolator;
import com.shavenpuppy.jglib.opengl.GLFont;
import com.shavenpuppy.jglib.opengl.GLString;
import com.shavenpuppy.jglib.opengl.GLTexture;
import com.shavenpuppy.jglib.util.ImprovedStringTokenizer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.Color;
import org.lwjgl.util.Timer;

public class Console extends Dialog {

	/**
	 * Used by renderBackground only when getBackgroundColor returns null.
	 */
	private static final Color defaultBackgroundColor = new Color(128, 128, 128);
	
	/**
	 * println drops the oldest line as soon as an add reaches this count, so lines holds at most
	 * 199 entries.
	 */
	private final static int		MAX_LINES = 200;
	/**
	 * Only an initial capacity; rebuild grows strings to however many rows fit.
	 */
	private final static int		MAX_DISPLAYED = 50;
	private final static int		MAX_HISTORY = 100;
	/**
	 * Completed output lines, oldest first; indices here are what startDisplay and the scroll bar
	 * refer to.
	 */
	private final ArrayList			lines = new ArrayList(MAX_LINES);
	/**
	 * Pool of rendered rows: index 0 draws lines[startDisplay] on the lowest text row, and higher
	 * indices draw older lines above it.
	 */
	private final ArrayList			strings = new ArrayList(MAX_DISPLAYED);
	private final ArrayList			history = new ArrayList(MAX_HISTORY);
	private int						numLinesVisible;
	private StringBuffer			buffer = new StringBuffer(80);
	/**
	 * History cursor; a value equal to history.size() means past the newest entry, with a blank
	 * editor.
	 */
	private int						currentLine = 0;

	/**
	 * Index of the newest displayed line; -1 until the first println, and with -1 both drawing
	 * loops draw nothing.
	 */
	private int						startDisplay = -1;
	
	private GLTexture				texture;
	private final TextField			editor;
	private final Slider 			scrollBar;
	
	private final ArrayList			listeners = new ArrayList();	// List of consoleListeners
	
	private static final int		STATE_UP = 0;
	private static final int		STATE_DOWN = 1;
	/**
	 * Slide duration in timer seconds; it also serves as the finished threshold in doTick.
	 */
	private static final float		TRANSITION_SPEED = 0.5f;
	private int						state;
	private final Timer				timer = new Timer();
	
	/**
	 * An OutputStream that can be wrapped in a PrintStream; it echoes to the System.out seen at
	 * construction.
	 */
	final ConsoleOutput output;
	
	/**
	 * Dirty flag that makes the next renderSelf call rebuild.
	 */
	private boolean textUpdated;

	/**
	 * Forks every write: the console gets the bytes first, then the wrapped PrintStream.
	 */
	class ConsoleOutput extends OutputStream {
		
		private PrintStream out;
		
		public ConsoleOutput(PrintStream original) {
			this.out = original;
		}

		public void write(byte[] b) throws IOException {
			Console.this.write(b);
			out.write(b);
		}
		
		public void write(byte[] b, int off, int len) {
			Console.this.write(b, off, len);
			out.write(b, off, len);
		}

		public void write(int b) {
			Console.this.write(b);
			out.write(b);
		}
		
	}
	
	public Console() throws Exception {
		state = STATE_UP;
		// Starting the timer at the full duration makes the first tick treat the slide as
		// finished, so the console stays hidden instead of animating.
		timer.set(TRANSITION_SPEED);
		
		// Setup our output for the console
		output = new ConsoleOutput(System.out);
		textUpdated = true;
		
		// Position console partly off-screen
		setFont((GLFont) Resources.get("arial-plain-12.glfont"));
		// y 600 is the resting position of the hidden state; show slides it to y 300.
		setBounds(0, 600, 800, 300);
		
		// Add an editor field
		editor = new TextField(255);
		editor.setLocation(0, 0);
		editor.setText("");
		addChild(editor);
		editor.addEditorListener(new EditorListener() {

			/* (non-Javadoc)
			 * @see xap.gui.EditorListener#editChanged(xap.gui.Editor, int)
			 */
			public boolean editChanged(Editor editor, int key) {

				// On return the command goes to listeners, and is stored unless it repeats the
				// last entry. Both branches leave the cursor at history.size(): with ["a"],
				// entering "b" gives s=1 and cursor 2, and entering "b" again gives s=2 and cursor
				// 2.
				if (key == Keyboard.KEY_RETURN) {
					String cmd = editor.getText();
					fireConsoleEvent(cmd);
					int s = history.size();
					if (s == 0 || !history.get(s - 1).equals(cmd)) {
						history.add(cmd);
						currentLine = s + 1;
					} else {
						currentLine = s;
					}
					Console.this.editor.setText("");					
				}
				return true;
			}
			
		});
		
		editor.addKeyboardListener(new KeyboardListener() {

			/* (non-Javadoc)
			 * @see xap.gui.KeyboardListener#keyUp(xap.gui.Component, int)
			 */
			public boolean keyUp(Component src, int key) {
				return false;
			}

			/* (non-Javadoc)
			 * @see xap.gui.KeyboardListener#keyDown(xap.gui.Component, int)
			 */
			public boolean keyDown(Component src, int key) {
				return false;
			}

			/* (non-Javadoc)
			 * @see xap.gui.KeyboardListener#keyTyped(xap.gui.Component, int)
			 */
			public boolean keyTyped(Component src, int key) {

				switch (key) {
				case Keyboard.KEY_UP:
					// Command history up
					if (currentLine > 0) {
						currentLine --;
						// From cursor 3 over three entries, Up shows history[2]; at 0 it does
						// nothing.
						editor.setText((String) history.get(currentLine));
					}
					break;
				case Keyboard.KEY_DOWN:
					// Command history down
					if (currentLine < history.size() - 1) {
						currentLine ++;
						editor.setText((String) history.get(currentLine));
					} else if (currentLine == history.size() - 1) {
						currentLine ++;
						editor.setText("");
					}
					break;
				case Keyboard.KEY_PRIOR:
					// Scroll up the lines displayed, until line 0 is on the top row
					startDisplay = Math.min(lines.size() - 1, Math.max(numLinesVisible - 1, startDisplay - 1));
					textUpdated = true;
					break;
				case Keyboard.KEY_NEXT:
					// Scroll down the lines displayed
					startDisplay = Math.min(lines.size() - 1, startDisplay + 1); 
					textUpdated = true;
					break;
				default:
					// Keys other than these four are reported as not handled.
					return false;
				}
				
				return true;
			}
			
		});
		
		// Stays hidden until rebuild finds more lines than rows.
		scrollBar = new Slider(Slider.VERTICAL, true);
		scrollBar.setBounds(getWidth() - 16, 16, 16, 284);
		scrollBar.setMinValue(0);
		scrollBar.setMaxValue(0);
		scrollBar.setVisible(false);
		addChild(scrollBar);
		scrollBar.addSliderListener(new SliderListener() {

			/* (non-Javadoc)
			 * @see xap.gui.SliderListener#valueChanged(xap.gui.Slider, int, int)
			 */
			public boolean valueChanged(Slider slider, int oldValue, int newValue) {
				// Dragging the slider sets the newest displayed line directly.
				startDisplay = newValue;
				textUpdated = true;
				setChanged(true);
				return false;
			}
			
		});
	}

	protected boolean doTick() {
		super.doTick();
		
		float time = timer.getTime();
		
		// Slide in the correct direction if the transition time has not elapsed
		if (time < TRANSITION_SPEED) {
	
			switch (state) {
			case STATE_UP:
				// Cosine interpolation gives an eased slide; at time 0.25 of 0.5 the fraction is
				// 0.5, giving y 450 in either direction.
				setLocation(0, (int)CosineInterpolator.instance.interpolate(300, 600, time / TRANSITION_SPEED));
				break;
			case STATE_DOWN:
				setLocation(0, (int)CosineInterpolator.instance.interpolate(600, 300, time / TRANSITION_SPEED));
				break;
			}
		} else {
			
			// Either visible or invisible
			if (state == STATE_UP) {
				// Hides and sends the console to the back only once after the slide up ends; the
				// down state pins y 300 and brings it to the front every tick.
				if (isVisible()) {
					setVisible(false);
					toBack();
				}
			} else {
				setLocation(0, 300);
				toFront();
			}
		}

		// Update editor
		if (isChanged()) {
			// Keeps the editor one font row high across the full width whenever the dialog
			// changes.
			editor.setSize(getWidth(), getFont().getHeight());
			editor.setFont(getFont());
			editor.layout();
		}
		
		return true;
	}

	public void hide() {
		if (state != STATE_UP) {
			state = STATE_UP;
			// Visibility is not dropped here; doTick drops it once the slide completes.
			timer.reset();
			setChanged(true);
		}
	}
	
	/**
	 * Synchronized with rebuild and renderSelf, because output can arrive from whichever thread
	 * writes to the stream.
	 */
	public synchronized void println(String s) {
		lines.add(s);
		if (lines.size() >= MAX_LINES) {
			lines.remove(0);
		}
		
		// Readjust the min/max value of the scroll bar
		if (scrollBar.isVisible() && scrollBar.getCurrentValue() != startDisplay) {
			scrollBar.setMinValue(lines.size() - 1);
		} else {
			startDisplay = lines.size() - 1;
			scrollBar.setMinValue(startDisplay);
			scrollBar.setCurrentValue(startDisplay);
		}
		
		setChanged(true);

		textUpdated = true;
	}
	
	private synchronized void rebuild() {
		// For example, a 300-high panel with a 15-pixel font gives 20 rows. The pool grows to that
		// size but never shrinks.
		numLinesVisible = size.getHeight() / getFont().getHeight();
		int n = strings.size();
		if (n < numLinesVisible) {
			for (int i = 0; i < numLinesVisible - n; i ++) {
				strings.add(new GLString(132));
			}
		}
		
		n = Math.max(numLinesVisible, n);
		int count = 0;
		// Walks back from startDisplay, placing rows at one, two and more font heights, so the
		// bottom row is left for the editor.
		for (int i = startDisplay; i >= 0 && i > startDisplay - numLinesVisible; i --) {
			GLString s;
			s = (GLString) strings.get(count);
			s.setFont(getFont());
			s.setText((String) lines.get(i));
			s.setLocation(0, getFont().getHeight() * ++ count);
		}
		// Once shown, the scroll bar is never hidden again here.
		if (lines.size() > numLinesVisible) {
			scrollBar.setVisible(true);
			scrollBar.setCurrentRange(numLinesVisible);
		}
		
		textUpdated = false;
	}
	
	/**
	 * Replaces Dialog's swirly background with a quad that is opaque along the top edge (y =
	 * height) and fades to transparent at y 0. An optional texture is modulated by that colour.
	 */
	public void renderBackground() {
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);

		if (texture != null) {
			GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
			GL11.glEnable(GL11.GL_TEXTURE_2D);
			texture.render();
		}
	
		Color fg = getBackgroundColor();
		if (fg == null) fg = defaultBackgroundColor;
		
		// Each vertex should be alphaed to 0 at the bottom edge
		// Render bar at 100% alpha for everything but the bottom row
		GL11.glBegin(GL11.GL_QUADS);
		setGLColor(fg.getRed(), fg.getGreen(), fg.getBlue(), 255);
		GL11.glTexCoord2f(0,0);
		GL11.glVertex2i(0, size.getHeight());
		
		setGLColor(fg.getRed(), fg.getGreen(), fg.getBlue(), 0);
		GL11.glTexCoord2f(0,1);
		GL11.glVertex2i(0, 0);
		GL11.glTexCoord2f(1,1);
		GL11.glVertex2i(size.getWidth(), 0);
	
		setGLColor(fg.getRed(), fg.getGreen(), fg.getBlue(), 255);
		GL11.glTexCoord2f(1,0);
		GL11.glVertex2i(size.getWidth(), size.getHeight());
		GL11.glEnd();			
	
		if (texture != null) {
			GL11.glDisable(GL11.GL_TEXTURE_2D);
		}
		
		GL11.glDisable(GL11.GL_BLEND);
	}
	
	public synchronized void renderSelf() {
		if (textUpdated) {
			rebuild();
		}
		
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_REPLACE);

		int count = 0;
		// Uses the same range as rebuild, so strings[count] holds the text set for line i.
		for (int i = startDisplay; i >= 0 && i > startDisplay - numLinesVisible; i --) {
			GLString s;
			s = (GLString) strings.get(count ++);
			s.render();
		}
		GL11.glDisable(GL11.GL_TEXTURE_2D);

	}

	/**
	 * @param texture The texture to set.
	 */
	public void setTexture(GLTexture texture) {
		this.texture = texture;
		setChanged(true);
	}


	public void show() {
		if (state != STATE_DOWN) {
			state = STATE_DOWN;
			// Made visible before the slide starts so the downward motion is drawn; unlike hide,
			// it also takes focus.
			setVisible(true);
			timer.reset();
			setChanged(true);
			
			// Request focus
			requestFocus();
		}
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[])
	 */
	public void write(byte[] b) throws IOException {
		for (int i = 0; i < b.length; i ++) {
			write (b[i]);
		}
	}
	
	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	public void write(byte[] b, int off, int len) {
		for (int i = off; i < off + len; i ++) {
			write(b[i]);
		}
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(int)
	 */
	public void write(int b) {
		// A '\r' is dropped, so "ab\r\n" produces the single line "ab".
		if (b == '\n') {
			println(buffer.toString());
			buffer.setLength(0);
		} else if (b == '\r') {
			// chuck
		} else {
			buffer.append((char)b);
		}
	}

	public void add(ConsoleListener listener) {
		listeners.add(listener);
	}
	
	public void remove(ConsoleListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Splits the line with ImprovedStringTokenizer and gives the same String[] to each listener in
	 * order of registration.
	 */
	private void fireConsoleEvent(String commandLine) {
		ArrayList	cmnds = new ArrayList();
		ImprovedStringTokenizer st = new ImprovedStringTokenizer(commandLine);
		while (st.hasMoreTokens()) {
			cmnds.add(st.nextToken());
		}
		String[]	parsed = new String[cmnds.size()];
		cmnds.toArray(parsed);
		Iterator i = listeners.iterator();
		while (i.hasNext()) {
			((ConsoleListener)i.next()).commandEntered(parsed);
		}
	}	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "Console";
	}
}
