/*
 * Loads the shipped resources and initialises the interface before each test, then clears both, so
 * widgets are built with real resources but no display. Each test drives one widget by calling its
 * pointer, key, tick and layout methods directly and reads private parts through field. Several
 * tests check a sequence of user steps and then the state that must result.
 */
package xap.gui;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.lwjgl.input.Keyboard;

import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.opengl.GLString;

import xap.menu.FormLayout;

/**
 * The controls the menus are built from answer the pointer and keys as the user sees them:
 * buttons, sliders, lists, dropdowns, scroll panes, form layouts and the console.
 */
public class WidgetTest {

	@Before
	public void init() throws Exception {
		Resources.load(getClass().getResourceAsStream("/resources.dat"));
		Interface.init();
	}

	@After
	public void clear() {
		Interface.cleanup();
		Resources.clear();
	}

	/** A field of owner, declared in type */
	private static Object field(Class type, Object owner, String name) throws Exception {
		// getDeclaredField only sees fields declared in type, so keyboardListeners is read through
		// Component.class rather than the editor's own class.
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Test
	public void aButtonEnabledUnderThePointerFadesBackWhenThePointerLeaves() throws Exception {
		CommandButton button = new CommandButton("Next");
		Label label = (Label) field(CommandButton.class, button, "label");
		// Thirty ticks of hovering, then a disable and re-enable while hovered; after the pointer
		// leaves and thirty more ticks, the label's red and blue must be back at the default
		// foreground.
		button.mouseEntered(0, 0, 0);
		for (int i = 0; i < 30; i ++) {
			button.tick();
		}
		button.setEnabled(false);
		button.setEnabled(true);
		button.mouseExited(0, 0, 0);
		for (int i = 0; i < 30; i ++) {
			button.tick();
		}
		assertEquals(Interface.getDefaultForeground().getRed(), label.getForegroundColor().getRed());
		assertEquals(Interface.getDefaultForeground().getBlue(), label.getForegroundColor().getBlue());
	}

	@Test
	public void aVerticalSliderPagesTowardTheClick() throws Exception {
		// The slider is 116 high with values 0 to 100 and starts at 50; the tick lays out the knob
		// before any clicks.
		Slider slider = new Slider(Slider.VERTICAL, false);
		slider.setSize(16, 116);
		slider.setMaxValue(100);
		slider.setCurrentValue(50);
		slider.tick();
		slider.setNextPage(10);
		slider.setPrevPage(10);
		// With pages of 10, a click at y 5 lands below the knob and moves 50 to 40; after another
		// tick, a click at y 110 lands above it and moves back to 50.
		slider.leftButtonDown(8, 5);
		assertEquals("below the knob", 40, slider.getCurrentValue());
		slider.tick();
		slider.leftButtonDown(8, 110);
		assertEquals("above the knob", 50, slider.getCurrentValue());
	}

	@Test
	public void aPickedDropdownRowTellsTheListeners() throws Exception {
		Dropdown dropdown = new Dropdown(new String[] {"Low", "High"});
		final ArrayList told = new ArrayList();
		// told records each value the listeners receive, in order: first the row picked from the
		// list, then the value set directly.
		dropdown.addDropdownListener((src, value) -> told.add(value));
		ListBox list = (ListBox) field(Dropdown.class, dropdown, "listBox");
		list.selectRow(0, false);
		list.selectRow(1, true);
		assertEquals("High", dropdown.getSelectedValue());
		dropdown.setSelectedValue("Low");
		assertEquals("[High, Low]", told.toString());
	}

	@Test
	public void aScrollPaneCanDropItsView() throws Exception {
		ScrollPane pane = new ScrollPane();
		pane.setSize(100, 100);
		pane.setView(new Panel().setSize(50, 300));
		// Removing the view with null must be accepted and leave no view.
		pane.setView(null);
		assertNull(pane.getView());
	}

	@Test
	public void aFilledComponentStaysInItsRow() throws Exception {
		Panel panel = new Panel();
		// The expected Y of the filled label is the first label's height plus the 4 passed to the
		// layout.
		FormLayout form = new FormLayout(panel, 4);
		Label first = new Label("First"), filled = new Label("Second");
		form.addComponent(first, 0, 0, FormLayout.LEFT, FormLayout.BOTTOM);
		form.addComponent(filled, 0, 1, FormLayout.LEFT, FormLayout.FILL);
		form.layout();
		assertEquals(first.getHeight() + 4, filled.getY());
	}

	@Test
	public void aListKeepsItsRowsInStepWithTheUser() throws Exception {
		ListBox list = new ListBox(new String[] {"a", "b", "c", "d"});
		list.layout();
		// Five rounds of selecting, deselecting and laying out must still leave one renderer for
		// each of the four rows.
		for (int i = 0; i < 5; i ++) {
			list.selectRow(1, true);
			list.selectRow(1, false);
			list.layout();
		}
		assertEquals("one renderer a row", 4, list.dependents.size());

		// Rows 2 and 3 are deleted while row 3 is current; pressing up must then land on row 0.
		list.setCurrentRow(3);
		list.deleteRows(2, 3);
		list.keyDown(Keyboard.KEY_UP);
		assertEquals(0, list.getCurrentRow());
		// Clicking an empty list must not fail.
		list.clear();
		list.leftButtonDown(0, 0);

		list.insertRows(0, new String[] {"a", "b", "c"});
		// Switching to mandatory single selection selects row 0 at once, and moving the current
		// row to 2 moves the selection with it.
		list.setSelectionModel(ListBox.MANDATORY_SINGLE_SELECTION);
		assertEquals(0, list.getSelectedRow());
		list.setCurrentRow(2);
		assertArrayEquals(new int[] {2}, list.getSelectedRows());
	}

	@Test
	public void pageUpInTheConsoleShowsAnOlderLine() throws Exception {
		Console console = new Console();
		// Forty lines of output, then a rebuild so the visible rows exist before paging.
		for (int i = 0; i < 40; i ++) {
			console.println("line " + i);
		}
		Method rebuild = Console.class.getDeclaredMethod("rebuild");
		rebuild.setAccessible(true);
		rebuild.invoke(console);
		TextField editor = (TextField) field(Console.class, console, "editor");
		KeyboardListener keys = (KeyboardListener) ((ArrayList) field(Component.class, editor, "keyboardListeners")).get(0);
		// PageUp is sent through the editor's first keyboard listener, as typing it would.
		keys.keyTyped(editor, Keyboard.KEY_PRIOR);
		// Drawing rebuilds the rows only when the text is flagged as updated
		if ((Boolean) field(Console.class, console, "textUpdated")) {
			rebuild.invoke(console);
		}
		assertEquals("line 38", ((GLString) ((ArrayList) field(Console.class, console, "strings")).get(0)).getText());
	}
}
