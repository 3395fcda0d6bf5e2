package xap.modes.standard;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The hiscore table of the standard game: the best scores, highest first, kept in the mode's
 * hiscorefile and sent to the hiscore server.
 */
public class StandardHiScoreTable implements Serializable {

	public static final long serialVersionUID = 1L;

	/**
	 * Shows a hiscore table
	 */
	public interface Display {

		/** Called first with the number of entries to show */
		void setNumberOfHiscores(int n);

		/** Called for each entry; rank counts from 1 */
		void setHiScore(int rank, String name, int score, int level, int accuracy, int rescues, int style, int fluffies, int murders, int bungles);
	}

	/** Maximum number of entries */
	private final int size;

	/** Entries, highest first */
	private final ArrayList scores;

	/**
	 * Constructor
	 * @param size the number of entries kept
	 */
	public StandardHiScoreTable(int size) {
		this.size = size;
		scores = new ArrayList(size + 1);
	}

	/**
	 * Submit a score. A score that makes the table is kept (the object itself, so a name given
	 * later shows); the lowest drops off when the table is full.
	 * @return true if the score made the table
	 */
	public synchronized boolean submit(StandardScore score) {
		// Equal scores go below those already there
		int pos = 0;
		while (pos < scores.size() && ((StandardScore) scores.get(pos)).getScore() >= score.getScore()) {
			pos ++;
		}
		if (pos >= size) {
			return false;
		}
		scores.add(pos, score);
		if (scores.size() > size) {
			scores.remove(size);
		}
		return true;
	}

	/**
	 * Display the top n entries
	 */
	public synchronized void display(Display display, int n) {
		n = Math.min(n, scores.size());
		display.setNumberOfHiscores(n);
		for (int i = 0; i < n; i ++) {
			((StandardScore) scores.get(i)).display(display, i + 1);
		}
	}

	public synchronized String toString() {
		return "StandardHiScoreTable" + scores;
	}
}
