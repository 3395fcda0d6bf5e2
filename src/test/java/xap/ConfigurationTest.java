package xap;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The installation's demo limits are set once and named by a code fit for the purchase page's URL.
 */
public class ConfigurationTest {

	@Test
	public void initChoosesLimitsThatEncodeNames() {
		Configuration c = new Configuration();
		c.init();
		assertTrue(c.getMaxGames() > 0 && c.getMaxTime() > 0);
		assertTrue(c.encode().matches("[0-9A-Za-z-]+"));
		assertTrue(c.encode().contains(c.getMaxGames() + "-" + c.getMaxTime()));
	}
}
