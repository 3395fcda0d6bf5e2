package xap.menu;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.prefs.Preferences;

import net.puppygames.gamecommerce.shared.RegistrationServer;

import org.junit.After;
import org.junit.Test;

import com.shavenpuppy.jglib.Resources;

import xap.Configuration;
import xap.Game;
import xap.gui.Interface;
import xap.gui.TextField;

/**
 * Registering against the registration server, which refuses, leaves the game the demo; the demo
 * refuses a new game only once both the stored play count and the play time are past the limits.
 */
public class RegistrationTest {

	@After
	public void clear() {
		Interface.cleanup();
		Resources.clear();
	}

	private static Object field(Object owner, String name, Object value) throws Exception {
		Field f = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		if (value != null) {
			f.set(owner instanceof Class ? null : owner, value);
		}
		return f.get(owner instanceof Class ? null : owner);
	}

	@Test
	public void aRefusedRegistrationLeavesTheDemo() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		RegistrationServer.main(new String[] {String.valueOf(port)});
		System.setProperty("registrationserver", "127.0.0.1:" + port);
		field(Game.class, "configuration", new Configuration());
		Resources.load(getClass().getResourceAsStream("/resources.dat"));
		Interface.init();

		RegisterWindow window = new RegisterWindow();
		window.open();
		((TextField) field(window, "emailTextField", null)).setText("someone@example.org");
		((TextField) field(window, "authCodeTextField", null)).setText("ABCDEFGHIJKLMN");
		Method register = RegisterWindow.class.getDeclaredMethod("doRegistration");
		register.setAccessible(true);
		register.invoke(window);
		for (int i = 0; i < 100 && (Integer) field(window, "phase", null) != 3; i ++) {
			Thread.sleep(100);
		}
		assertEquals("FAILURE", 3, field(window, "phase", null));
		assertFalse(Game.isRegistered());
		assertNull(Game.getRegistrationDetails());
	}

	/** @return the play count stored as Game.beginNewGame stores it */
	private static int encode(int played) {
		played ^= 0xcccccabe;
		played = (played >> 16 & 0xffff) | (played << 16);
		return played ^ 0xaf6ad755;
	}

	@Test
	public void theDemoExpiresWhenPlaysAndTimeArePast() throws Exception {
		Configuration configuration = new Configuration();
		configuration.init();
		field(Game.class, "configuration", configuration);
		int games = configuration.getMaxGames(), time = configuration.getMaxTime();
		Preferences prefs = Preferences.userNodeForPackage(Game.class);
		try {
			prefs.remove("played" + Game.GAME_VERSION);
			prefs.putInt("tix", time + 1);
			assertTrue("nothing stored is no plays", Game.isNewGameAllowed());
			prefs.putInt("played" + Game.GAME_VERSION, encode(games));
			assertTrue("the last game allowed", Game.isNewGameAllowed());
			prefs.putInt("played" + Game.GAME_VERSION, encode(games + 1));
			assertFalse("plays and time past", Game.isNewGameAllowed());
			prefs.putInt("tix", time);
			assertTrue("time not past", Game.isNewGameAllowed());
		} finally {
			prefs.remove("played" + Game.GAME_VERSION);
			prefs.remove("tix");
		}
	}
}
