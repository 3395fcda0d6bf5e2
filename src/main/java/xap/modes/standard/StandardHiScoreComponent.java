/*
 * Shows the hiscore table as a fixed-size panel with three column titles across the top and one
 * Row panel per entry stacked beneath them. setNumberOfHiscores must run before setHiScore,
 * because it builds the rows that setHiScore then looks up by rank. Each Row cycles its labels'
 * colour through a shared colour sequence on every tick.
 */
package xap.modes.standard;

import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.opengl.GLFont;
import com.shavenpuppy.jglib.resources.ColorSequenceResource;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.lwjgl.util.Color;

import xap.Game;
import xap.gui.Component;
import xap.gui.Label;
import xap.gui.Panel;

/**
 * A GUI component that shows the hiscore list
 */
public class StandardHiScoreComponent extends Component implements StandardHiScoreTable.Display {
	/**
	 * Number formatter 
	 */
	private static final NumberFormat nf = new DecimalFormat("#,###");
	
	/**
	 * Maximum hiscores
	 */
	public static final int MAX_SCORES = 10;
	
	/**
	 * Score title
	 */
	private Label scoreTitle;

	/**
	 * Level title
	 */
	private Label levelTitle;
	
	/**
	 * Accuracy title
	 */
	private Label accuracyTitle;
	
	/**
	 * Rows
	 */
	private Row[] row;

	/**
	 * One row of hiscores
	 */
	private class Row extends Panel {

		/**
		 * Rank 
		 */
		private Label rankLabel = new Label();
		
		/**
		 * Name
		 */
		private Label nameLabel = new Label();
		
		/**
		 * Score
		 */
		private Label scoreLabel = new Label();
		
		/**
		 * Level number
		 */
		private Label levelLabel = new Label();
		
		/**
		 * Accuracy
		 */
		private Label accuracyLabel = new Label();

		/**
		 * Animated colours
		 */
		private Color color = new Color(255, 255, 255, 255);
		/**
		 * Supplies the colours that doTick copies into the shared color instance.
		 */
		private ColorSequenceResource colorSeq;
		
		/**
		 * Tick
		 */
		private int tick;
		
		/**
		 * Constructor
		 */
		Row(int n) throws Exception {
			// Starts each row 8 ticks further into the colour sequence, so the rows animate out of
			// step with one another.
			tick = n * 8; 
			colorSeq = (ColorSequenceResource) Resources.get("hiscore.colorsequence");
			addChild(rankLabel);
			addChild(nameLabel);
			addChild(scoreLabel);
			addChild(levelLabel);
			addChild(accuracyLabel);
			
			// Lays the labels out left to right with a 5-pixel gap between them. The x positions
			// come out as 0, 35, 390, 455 and 490, which line up with the column titles placed in
			// the outer constructor.
			Label[] labels = new Label[] { rankLabel, nameLabel, scoreLabel, levelLabel, accuracyLabel };
			int[] widths = new int[] { 30, 350, 60, 30, 30 };
			int pos = 0;
			for (int i = 0 ; i < labels.length ; i++) {
				labels[i].setShadow(2,  -2,  new Color(0, 0, 0, 224));
				// Every label receives the same Color object, which doTick later fills in place.
				labels[i].setForegroundColor(color);
				int w = widths[i];
				labels[i].pack().setWidth(w).setX(pos);
				pos += w + 5;
			}
			
			rankLabel.setAlignment(2);
			scoreLabel.setAlignment(2);
			accuracyLabel.setAlignment(2);
			levelLabel.setAlignment(2);
			
			setBorder(5, 0, 5, 5);
			pack();
		}
		
		/**
		 * @see xap.gui.Panel#doTick()
		 */
		protected boolean doTick() {
			super.doTick();
			tick++;
			// Overwrites the shared color with the sequence's colour for the current tick, then
			// hands it to each label again.
			colorSeq.getColor(tick, color);
			rankLabel.setForegroundColor(color);
			nameLabel.setForegroundColor(color);
			scoreLabel.setForegroundColor(color);
			levelLabel.setForegroundColor(color);
			accuracyLabel.setForegroundColor(color);
			return true;
		}
	}
	
	/**
	 * Rows
	 */
	private final ArrayList rows = new ArrayList();
	
	/**
	 * Constructor
	 */
	public StandardHiScoreComponent() throws Exception {
		super();
		// The 300-pixel height is the base that setNumberOfHiscores uses to position rows from the
		// top down.
		setSize(550, 300);
		
		scoreTitle = new Label("Score");
		levelTitle = new Label("Level");
		accuracyTitle = new Label("Acc %");
		
		addChild(scoreTitle);
		addChild(levelTitle);
		addChild(accuracyTitle);
		
		scoreTitle.setAlignment(1).setFont((GLFont) Resources.get("impact-plain-12.glfont")).pack().setLocation(412, 285);
		levelTitle.setAlignment(1).setFont((GLFont) Resources.get("impact-plain-12.glfont")).pack().setLocation(455, 285);
		accuracyTitle.setAlignment(1).setFont((GLFont) Resources.get("impact-plain-12.glfont")).pack().setLocation(490, 285);
	}
	
	/**
	 * @see xap.modes.standard.StandardHiScoreTable.Display#setHiScore(int, java.lang.String, int, int, int, int, int, int, int, int)
	 */
	public void setHiScore(int rank, String name, int score, int level, int accuracy, int rescues, int style, int fluffies, int murders, int bungles) {
		// Rank is 1-based, so rank 1 maps to index 0. The row must already exist from
		// setNumberOfHiscores.
		Row row = (Row) rows.get(rank - 1);
		row.rankLabel.setText(String.valueOf(rank));
		row.nameLabel.setText(name);
		// Uses the "#,###" pattern, so 12345 is shown as "12,345".
		row.scoreLabel.setText(nf.format(score));
		row.levelLabel.setText(String.valueOf(level));
		row.accuracyLabel.setText(String.valueOf(accuracy));
	}

	/**
	 * @see xap.modes.standard.StandardHiScoreTable.Display#setNumberOfHiscores(int)
	 */
	public void setNumberOfHiscores(int n) {
		try {
			for (int i = 0 ; i < n ; i++) {
				// Passing the index gives each row its own colour phase.
				Row row = new Row(i);
				rows.add(row);
				row.pack();
				row.setWidth(row.getWidth() + 4);
				// Stacks the rows downward from just under the top edge. With a row height of 20,
				// row 0 sits at y=270 and row 1 at y=250.
				row.setLocation(0, getHeight() - 10 - row.getHeight() * (i + 1));
				addChild(row);
			}
		} catch (Exception e) {
			// An exception stops the loop, but any rows added before the failure stay in place.
			Game.handleException(e);
		}
	}
}
