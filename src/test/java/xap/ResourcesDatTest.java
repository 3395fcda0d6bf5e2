/*
 * Tests the shipped resources.dat without a display. load clears Resources, gives Game fresh
 * Options, and installs a MainDialog proxy that sends every call to a StaticSpriteEngine's
 * allocate with the call's first argument; it then loads the file. One test draws random powerups
 * in the unregistered game and checks that neither the nuke nor the orb powerup comes up. The
 * other re-parses the XML to check that each top-level resource except the radar is created, then
 * checks the literal names, their types and the game modes.
 */
package xap;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.openal.ALBuffer;
import com.shavenpuppy.jglib.opengl.GLFont;
import com.shavenpuppy.jglib.opengl.GLTexture;
import com.shavenpuppy.jglib.resources.ColorSequenceResource;
import com.shavenpuppy.jglib.sprites.Animation;
import com.shavenpuppy.jglib.sprites.SpriteImage;
import com.shavenpuppy.jglib.sprites.StaticSpriteEngine;

import xap.features.BlobFeature;
import xap.features.GameModeFeature;
import xap.features.PowerupFeature;
import xap.features.RadarFeature;
import xap.features.SpecialEffectFeature;
import xap.modes.standard.StandardGameModeFeature;
import xap.resources.HelpResource;

/**
 * The shipped resources.dat loads, every resource in it can be created (each creation resolves
 * and casts the names it refers to), and every name the code fetches literally is there with the
 * type it is cast to.
 */
public class ResourcesDatTest {

	/** Names the code fetches literally, and the types it casts them to */
	private static final Object[][] LITERAL = {
		{"titlescreenloop.buffer", ALBuffer.class}, {"level_begin.buffer", ALBuffer.class}, {"heartbeat.buffer", ALBuffer.class},
		{"zsphere_explode.buffer", ALBuffer.class}, {"impact-plain-12.glfont", GLFont.class}, {"impact-plain-24.glfont", GLFont.class},
		{"impact-plain-32.glfont", GLFont.class}, {"arial-plain-12.glfont", GLFont.class}, {"gui_bits1.texture", GLTexture.class},
		{"gui_bits2.texture", GLTexture.class}, {"gui_bits3.texture", GLTexture.class}, {"commandbutton.texture", GLTexture.class},
		{"radioButtons.texture", GLTexture.class}, {"scrollbars.texture", GLTexture.class}, {"dropdowns.texture", GLTexture.class},
		{"spotlight.8.texture", GLTexture.class}, {"spotlight.32.texture", GLTexture.class},
		{"gui_lives.animation", Animation.class}, {"gui_smarts.animation", Animation.class}, {"blob.animation", Animation.class},
		{"blob_shadow.animation", Animation.class}, {"worm31_shadow.animation", Animation.class},
		{"spriteimage.crosshair_default", SpriteImage.class}, {"spriteimage.crosshair_target", SpriteImage.class},
		{"spriteimage.crosshair_friendly", SpriteImage.class}, {"pointlight.64.imagebank.0", SpriteImage.class},
		{"spotlight.16.imagebank.0", SpriteImage.class}, {"level_begin.colorseq", ColorSequenceResource.class},
		{"unlock.colorseq", ColorSequenceResource.class}, {"demo_end.colorseq", ColorSequenceResource.class},
		{"hiscore.colorsequence", ColorSequenceResource.class}, {"gameover.effect", SpecialEffectFeature.class},
		{"blob", BlobFeature.class}, {"extralife.powerup", PowerupFeature.class}, {"extrasmartbomb.powerup", PowerupFeature.class},
		{"extrablob.powerup", PowerupFeature.class}, {"powerupshield.powerup", PowerupFeature.class},
		{"help-demo", HelpResource.class}, {"help-full", HelpResource.class}, {"training.mode", GameModeFeature.class},
	};

	/**
	 * Writes a static field of Game by reflection, so private fields can be set; passing null
	 * resets one.
	 */
	private static void set(String field, Object value) throws Exception {
		Field f = Game.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	@After
	public void clear() throws Exception {
		// Clearing after each test keeps one test's loaded resources and dialog proxy out of the
		// next.
		Resources.clear();
		set("mainDialog", null);
	}

	private void load() throws Exception {
		Resources.clear();
		// Pools take their sprites from the main dialog: here a bare sprite engine stands in for it
		final StaticSpriteEngine engine = new StaticSpriteEngine(false, 8192, 1);
		// The engine is created before Resources.load, since resources created during loading may
		// already allocate sprites through the proxy.
		engine.create();
		set("options", new Options());
		set("mainDialog", Proxy.newProxyInstance(MainDialog.class.getClassLoader(), new Class<?>[] {MainDialog.class}, (p, m, a) -> engine.allocate(a[0])));
		Resources.load(getClass().getResourceAsStream("/resources.dat"));
	}

	@Test
	public void theDemoNeverDrawsARegisteredOnlyPowerup() throws Exception {
		load();
		// The check below only means something in the demo, so the test first asserts that the
		// game is unregistered.
		assertFalse(Game.isRegistered());
		for (int i = 0; i < 200; i ++) {
			// With 200 random draws, a registered-only powerup would very likely show up if the
			// demo could pick one, though this is not certain.
			PowerupFeature p = PowerupFeature.getRandomPowerup();
			assertTrue(p.toString(), p != Resources.get("nuke.powerup") && p != Resources.get("orb.powerup"));
		}
	}

	@Test
	public void everyResourceIsCreatedAndEveryLiteralNameIsThere() throws Exception {
		load();
		// Parses resources.dat a second time as plain XML, so every top-level resource element is
		// visited whatever Resources kept.
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(getClass().getResourceAsStream("/resources.dat")).getDocumentElement().getChildNodes();
		int created = 0;
		for (int i = 0; i < nodes.getLength(); i ++) {
			// Child nodes include whitespace text, so only elements are checked.
			if (nodes.item(i) instanceof Element) {
				Element e = (Element) nodes.item(i);
				// Class.forName throws if a listed class is missing, which fails the test.
				Class type = Class.forName(e.getAttribute("class"));
				// The radar asks the GL context for its extensions
				if (type != RadarFeature.class) {
					// The resource name is the assertion message, so a failure shows which
					// resource was not created.
					assertTrue(e.getAttribute("name"), Resources.get(e.getAttribute("name")).isCreated());
					created ++;
				}
			}
		}
		// Guards against the loop passing with nothing to check, for example on an empty or
		// truncated file.
		assertTrue(created > 150);
		for (Object[] pair : LITERAL) {
			// isInstance is false for null, so a name that resolves to null fails as well as one
			// with the wrong type.
			assertTrue((String) pair[0], ((Class) pair[1]).isInstance(Resources.get((String) pair[0])));
		}
		// The modes: standard first and default, an unlockable one it unlocks, and training locked
		List modes = GameModeFeature.getAllGameModes();
		assertEquals(3, modes.size());
		assertTrue(((GameModeFeature) modes.get(0)).isDefault());
		assertTrue(modes.get(1) instanceof StandardGameModeFeature && ((GameModeFeature) modes.get(1)).needsUnlock());
		// Training is fetched by name rather than by index, so its place in the list is not
		// checked.
		assertFalse(((GameModeFeature) Resources.get("training.mode")).isUnlocked());
	}
}
