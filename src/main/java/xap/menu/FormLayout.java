package xap.menu;

import com.shavenpuppy.jglib.opengl.GLFont;

import java.util.Arrays;

import org.lwjgl.util.Dimension;
import org.lwjgl.util.Rectangle;

import xap.gui.Component;
import xap.gui.Panel;

/**
 * A form layout. Similar to a minimal GridBagLayout!
 * Call {@link #addComponent(Component, int, int, int, int)} to add components, which are
 * positioned on a grid. Components are aligned within their cells, or stretched to fill them,
 * according to their alignment constraints.
 */
public class FormLayout {

	private static class Constraint {
		Component component;
		int x,y,width,height;
		int valign, halign;
		Constraint(Component component, int valign, int halign) {
			this.component = component;
			this.valign = valign;
			this.halign = halign;
		}
	}

	/**
	 * Horizontal and vertical alignments a component may have within its cell
	 */
	public static final int LEFT = 0,
	RIGHT = 1,
	CENTER = 2,
	
	TOP = 0,
	BOTTOM = 1,
	FIRST_LINE = 3,
	
	FILL = 4;

	private int margin;

	private final Panel panel;
	private final Dimension size = new Dimension();
	private int[] width = new int[0];
	private int[] height = new int[0];
	private int[] ascent = new int[0];
	/**
	 * Row-major grid: cell (x,y) is at x + y*columns. Null means an empty cell.
	 */
	private Constraint[] component = new Constraint[0];
	private int rows, columns;
	private int totalWidth,totalHeight;
	private boolean relayout;

	public FormLayout(Panel panel, int margin) {
		this.panel = panel;
		this.margin = margin;
	}

	/**
	 * Add a component to the layout grid.
	 * <p>
	 * @param c the Component to add to the {@link FormLayout}
	 * @param x the grid column, starting at 0
	 * @param y the row in the grid, starting at 0.
	 * @param halign one of {@link #LEFT}, {@link #CENTER}, or {@link #RIGHT}, or {@link #FILL}
	 * @param valign the vertical alignment, one of {@link #TOP}, {@link #BOTTOM}, {@link #CENTER}, {@link #FIRST_LINE} or {@link #FILL}
	 */
	public void addComponent(Component c, int x, int y, int halign, int valign) {
		panel.addChild(c);
		// The component is packed now, so its natural size is known when layout() takes the row
		// and column maxima.
		c.layout();
		c.pack();
		boolean resize = false;
		// Arrays only grow. Skipped columns or rows get zero size.
		if (x>=columns) {
			resize = true;
			int[] newWidth = new int[x+1];
			System.arraycopy(width, 0, newWidth, 0, width.length);
			width = newWidth;
		}
		if (y>=rows) {
			resize = true;
			int[] newHeight = new int[y+1];
			int[] newAscent = new int[y+1];
			System.arraycopy(height, 0, newHeight, 0, height.length);
			System.arraycopy(ascent, 0, newAscent, 0, ascent.length);
			height = newHeight;
			ascent = newAscent;
		}
		if (resize) {
			// The flat grid must be rebuilt because its stride changes. Old cells are read with
			// the old column count and written with the new one. Growing from 2 to 3 columns moves
			// cell (1,1) from index 3 to 4.
			Constraint[] newComponent = new Constraint[width.length*height.length];
			for (int xx=0; xx<columns; xx++)
				for (int yy=0; yy<rows; yy++)
					newComponent[xx+yy*width.length] = component[xx+(yy*columns)];
			component = newComponent;
			rows = height.length;
			columns = width.length;
		}
		
		// An occupied cell is overwritten. The earlier component stays on the panel but is no
		// longer positioned.
		component[x+y*columns] = new Constraint(c, valign, halign);
		relayout = true;
	}
	
	/**
	 * Do the actual relayout, if necessary
	 */
	public void layout() {
		// The grid is only recomputed after addComponent(). getWidth() and getHeight() trigger it.
		if (!relayout) {
			return;
		}
		relayout = false;
		// The sizes are cleared because the loop below only ever raises them with max.
		Arrays.fill(width, 0);
		Arrays.fill(height, 0);
		Arrays.fill(ascent, 0);
		// Find largest component of each column and row
		for (int xx=0; xx<columns; xx++) {
			for (int yy=0; yy<rows; yy++) {
				final int idx = xx + (yy*columns);
				Constraint c = component[idx];
				if (c != null) {
					width[xx] = Math.max(c.component.getWidth(), width[xx]);
					height[yy] = Math.max(c.component.getHeight(), height[yy]);
					GLFont font = c.component.getFont();
					if (font != null)
						ascent[yy] = Math.max(font.getAscent(), ascent[yy]);
				}
			}
		}
		
		totalWidth = 0;
		totalHeight = 0;
		// Margins go only between cells: widths 50, 60 and 70 with margin 5 give 190.
		for (int xx=0; xx<columns; xx++) {
			totalWidth += width[xx];
			if (xx!=columns-1)
				totalWidth += margin;
		}
		for (int yy=0; yy<rows; yy++) {
			totalHeight += height[yy];
			if (yy!=rows-1)
				totalHeight += margin;
		}
		
		// Assign position and size
		int xpos = 0;
		Rectangle[] bounds = new Rectangle[component.length];
		for (int xx=0; xx<columns; xx++) {
			int ypos = 0;
			for (int yy=0; yy<rows; yy++) {
				int idx = xx + (yy*columns);
				Constraint c = component[idx];
				if (c != null) {
					c.x = xpos;
					c.y = ypos;
					c.width = width[xx];
					c.height = height[yy];
				}
				ypos += height[yy] + margin;
			}
			xpos += width[xx] + margin;
		}
		
		// Now align them according to alignment constraints
		for (int xx=0; xx<columns; xx++) {
			for (int yy=0; yy<rows; yy++) {
				int idx = xx + (yy*columns);
				Constraint c = component[idx];
				if (c != null) {
					// Unknown alignment values leave the position untouched.
					switch (c.halign) {
					case LEFT:
						c.component.setX(c.x);
						break;
					case RIGHT:
						c.component.setX(c.x+c.width-c.component.getWidth());
						break;
					case CENTER:
						c.component.setX(c.x + (c.width - c.component.getWidth()) / 2);
						break;
					case FILL:
						c.component.setWidth(c.width);
						c.component.setX(c.x);
					}	
					switch (c.valign) {
					case TOP:
						// Y grows upward, so TOP puts the component's top at the cell's top. Cell
						// y 10, height 30, component 20 gives y 20.
						c.component.setY(c.y + c.height - c.component.getHeight());
						break;
					case BOTTOM:
						c.component.setY(c.y);
						break;
					case FIRST_LINE:
						// Lines up the first text line across the row using the row's largest font
						// ascent. Cell y 0, height 40, ascent 12 gives y 28.
						c.component.setY(c.y + c.height - ascent[yy]);
						break;
					case CENTER:
						c.component.setY(c.y + (c.height - c.component.getHeight()) / 2);
						break;
					case FILL:
						c.component.setHeight(c.height);
						c.component.setY(c.y);
					}
				}
			}
		}
		
		// The panel is sized to the grid, with no outer margin.
		panel.setSize(totalWidth, totalHeight);

	}

	/**
	 * Get the width
	 * @return int
	 */
	public int getWidth() {
		layout();
		return totalWidth;
	}

	/**
	 * Get the height
	 * @return int
	 */
	public int getHeight() {
		layout();
		return totalHeight;
	}

}
