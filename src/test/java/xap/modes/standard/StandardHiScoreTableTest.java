package xap.modes.standard;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.junit.Test;

/**
 * The hiscore table kept in the standard mode's hiscorefile.
 */
public class StandardHiScoreTableTest {

	@Test
	public void hiScoreTableKeepsTheTenBestHighestFirst() throws Exception {
		StandardHiScoreTable table = new StandardHiScoreTable(10);
		for (int i = 1; i <= 11; i ++) {
			StandardScore s = new StandardScore(null, 0);
			s.addScore(i * 10);
			assertTrue(table.submit(s));
		}
		StandardScore tie = new StandardScore(null, 0);
		tie.addScore(20);
		assertFalse(table.submit(tie));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(table);
		table = (StandardHiScoreTable) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		final ArrayList<Integer> shown = new ArrayList<Integer>();
		table.display(new StandardHiScoreTable.Display() {
			public void setNumberOfHiscores(int n) {
				assertEquals(10, n);
			}
			public void setHiScore(int rank, String name, int score, int level, int accuracy, int rescues, int style, int fluffies, int murders, int bungles) {
				assertEquals(shown.size() + 1, rank);
				shown.add(score);
			}
		}, 20);
		assertEquals(110, (int) shown.get(0));
		assertEquals(20, (int) shown.get(9));
	}
}
