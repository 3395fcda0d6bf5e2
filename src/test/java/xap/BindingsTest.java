package xap;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.junit.Test;

/**
 * Controls dialog OK: the edited settings go back into Bindings, are written as bindings.dat is,
 * and are read back on the next start.
 */
public class BindingsTest {

	@Test
	public void editedControlsAreSavedAndReadBack() throws Exception {
		Bindings.defaultBindings();
		HashMap values = new HashMap();
		Bindings.Editor e = (Bindings.Editor) OptionsTest.editor(Bindings.Editor.class, values);
		Bindings.toEditor(e);
		e.setAcceleration(e.getAcceleration() * 2);
		e.setFixedEye(true);
		Bindings.fromEditor(e);
		int acceleration = Bindings.getAcceleration();

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Bindings.save(bytes);
		Bindings.defaultBindings();
		assertFalse(Bindings.getFixedEye());
		Bindings.load(new ByteArrayInputStream(bytes.toByteArray()));
		assertTrue(Bindings.getFixedEye());
		assertEquals(acceleration, Bindings.getAcceleration());
	}
}
