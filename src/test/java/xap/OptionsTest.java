package xap;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;

import org.junit.Test;

/**
 * Options dialog OK: the edited values come back from the editor, a rendering change is noticed,
 * and the options survive being saved and read again as options.dat is.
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
	public void editedOptionsAreKeptAndSurviveSaving() throws Exception {
		Options options = new Options();
		options.defaultValues();
		HashMap values = new HashMap();
		Options.Editor e = (Options.Editor) editor(Options.Editor.class, values);
		options.toEditor(e);
		assertEquals(60, options.getFrequency());

		e.setVolume(0.25f);
		options.fromEditor(e);
		assertFalse(options.renderingParametersChanged());

		e.setThirtyHertz(true);
		options.fromEditor(e);
		assertTrue(options.renderingParametersChanged());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(options);
		Options read = (Options) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(2, read.getTicksPerFrame());
		assertEquals(1, read.getSpeedShift());
		read.toEditor(e);
		assertEquals(0.25f, e.getVolume(), 0.0f);
	}
}
