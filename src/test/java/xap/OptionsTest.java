package xap;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

import org.junit.Test;

import xap.menu.RegistrationTest;

/**
 * Options dialog OK: the edited values are taken, a rendering change re-initialises, and
 * options.dat is written and read back as the next start reads it.
 */
public class OptionsTest {

	/** An editor that keeps the values it is given, by property name */
	static Object editor(Class type, final HashMap values) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (p, m, a) -> {
			String name = m.getName();
			if (name.startsWith("set")) {
				values.put(name.substring(3), a[0]);
				return null;
			}
			return values.get(name.substring(3));
		});
	}

	@Test
	public void okSavesTheEditedOptionsAndTheNextStartReadsThem() throws Exception {
		Options options = new Options();
		options.defaultValues();
		RegistrationTest.field(Game.class, "options", options);
		Options.Editor e = (Options.Editor) editor(Options.Editor.class, new HashMap());
		options.toEditor(e);
		e.setVolume(0.25f);
		e.setThirtyHertz(true);
		Game.setOptions(e);
		assertEquals("a rendering change re-initialises", true, RegistrationTest.field(Game.class, "reInitialise", null));
		RegistrationTest.field(Game.class, "reInitialise", false);

		Method load = Game.class.getDeclaredMethod("loadOptions");
		load.setAccessible(true);
		load.invoke(null);
		assertNotSame(options, Game.getOptions());
		Options.Editor read = (Options.Editor) editor(Options.Editor.class, new HashMap());
		Game.getOptions().toEditor(read);
		assertEquals(0.25f, read.getVolume(), 0.0f);
		assertTrue(read.getThirtyHertz());
		new File((String) RegistrationTest.field(Game.class, "OPTIONS_FILE", null)).delete();
	}
}
