package xap.menu;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.List;
import java.util.prefs.Preferences;

import net.puppygames.gamecommerce.shared.GameInfo;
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
 * refuses a new game only once both the stored play count and the play time are past the limits;
 * a game-info log that cannot be sent is kept for the next exit.
 */
public class RegistrationTest {

	@After
	public void clear() {
		Interface.cleanup();
		Resources.clear();
	}

	/** Sets a field when value is not null, and returns it; owner is a class for a static field */
	public static Object field(Object owner, String name, Object value) throws Exception {
		// When owner is a Class the field is static and a null receiver is used.
		Field f = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		if (value != null) {
			f.set(owner instanceof Class ? null : owner, value);
		}
		// Returns the field's value whether or not it was just set, so passing null only reads; a
		// null can never be written this way.
		return f.get(owner instanceof Class ? null : owner);
	}

	@Test
	public void aRefusedRegistrationLeavesTheDemo() throws Exception {
		int port;
		// Port 0 lets the system pick a free port; the socket is closed again so the server can
		// bind that port itself.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		RegistrationServer.main(new String[] {String.valueOf(port)});
		// The property points RegisterWindow at the local server just started.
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
		// Polls the window's phase every 100 ms, for at most 100 polls (about 10 seconds), until
		// it reaches 3, which the assertion calls FAILURE.
		for (int i = 0; i < 100 && (Integer) field(window, "phase", null) != 3; i ++) {
			Thread.sleep(100);
		}
		assertEquals("FAILURE", 3, field(window, "phase", null));
		assertFalse(Game.isRegistered());
		assertNull(Game.getRegistrationDetails());
	}

	@Test
	public void theDemoExpiresWhenPlaysAndTimeArePast() throws Exception {
		Configuration configuration = new Configuration();
		configuration.init();
		field(Game.class, "configuration", configuration);
		field(Game.class, "gameInfo", new GameInfo("test", "1", "", 1L, false, "", "", ""));
		Resources.load(getClass().getResourceAsStream("/resources.dat"));
		Interface.init();
		List<?> dialogs = (List<?>) field(Interface.class, "dialogs", null);
		// The same preferences node Game reads; the keys changed here are removed in finally.
		Preferences prefs = Preferences.userNodeForPackage(Game.class);
		try {
			prefs.remove("played" + Game.GAME_VERSION);
			// The stored time is set one past the limit, so only the play count decides the loop
			// below.
			prefs.putInt("tix", configuration.getMaxTime() + 1);
			// Each game started counts one play: the limit's plays and one more start, then no more
			for (int game = 0; game <= configuration.getMaxGames() + 1; game ++) {
				field(Game.class, "phase", 0);
				Game.beginNewGame(null);
				// With a limit of 3, games 0 to 3 start (phase 1) and game 4 is refused: the phase
				// stays 0 and a NagWindow is the top dialog.
				boolean expired = game > configuration.getMaxGames();
				assertEquals("game " + game, expired ? 0 : 1, field(Game.class, "phase", null));
				assertEquals(expired, dialogs.get(dialogs.size() - 1) instanceof NagWindow);
			}
			// With the time exactly at the limit and so not past it, a game starts even though the
			// play count is past its limit.
			prefs.putInt("tix", configuration.getMaxTime());
			field(Game.class, "phase", 0);
			Game.beginNewGame(null);
			assertEquals("time not past", 1, field(Game.class, "phase", null));
		} finally {
			prefs.remove("played" + Game.GAME_VERSION);
			prefs.remove("tix");
			field(Game.class, "phase", 0);
			field(Game.class, "gameMode", null);
			field(Game.class, "gameInfo", null);
		}
	}

	@Test
	public void aFailedSendKeepsTheRecordInTheLog() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Nothing listens on the freed port, so sending the game info fails.
		System.setProperty("gameinfoserver", "127.0.0.1:" + port);
		GameInfo info = new GameInfo("test", "1", "", 1L, false, "", "", "");
		field(Game.class, "gameInfo", info);
		File log = new File((String) field(Game.class, "GAMEINFO_FILE", null));
		// Deleted first so the log can only hold the record written by this test.
		log.delete();
		try {
			Method writeLog = Game.class.getDeclaredMethod("writeLog");
			writeLog.setAccessible(true);
			// writeLog is static, hence the null receiver.
			writeLog.invoke(null);
			// The log is read back as a serialized List, which must hold exactly the one record.
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(log))) {
				List<?> kept = (List<?>) in.readObject();
				assertEquals(1, kept.size());
				assertEquals(info.toString(), kept.get(0).toString());
			}
		} finally {
			log.delete();
			field(Game.class, "gameInfo", null);
			Preferences.userNodeForPackage(Game.class).remove("tix");
		}
	}
}
