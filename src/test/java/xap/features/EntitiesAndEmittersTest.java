/*
 * Tests emitter chains and a living entity's state changes without a display. setUp installs fresh
 * Options in Game, clears leftovers through tearDown, loads the CHAIN XML from memory and spawns
 * the parent emitter at x 10. tearDown clears Resources and removes every emitter from
 * EmitterFeature's private emitters list. Ticks are driven by calling
 * EmitterFeature.tickAllEmitters directly.
 */
package xap.features;

import static org.junit.Assert.*;

import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.vector.Vector3i;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.lwjgl.util.Color;

import xap.Emitter;
import xap.Entity;
import xap.Game;
import xap.Options;
import xap.menu.RegistrationTest;

/**
 * Entity states and emitter chains as loaded from XML, without a display.
 */
public class EntitiesAndEmittersTest {

	/** An endless parent with a delay and an offset, and a child with its own offset */
	private static final String CHAIN = "<resources><resource class=\"xap.emitters.GenericEmitterFeature\" name=\"parent\" duration=\"0\" delay=\"5\" offsetx=\"2\" numparticles=\"0\">"
		+ "<resource class=\"xap.emitters.GenericEmitterFeature\" duration=\"0\" offsetx=\"1\" numparticles=\"0\"/></resource></resources>";

	private Emitter parent;

	@Before
	public void setUp() throws Exception {
		RegistrationTest.field(Game.class, "options", new Options());
		// tearDown also runs first, so emitters left by an earlier test do not change the counts
		// checked here.
		tearDown();
		Resources.load(new ByteArrayInputStream(CHAIN.getBytes("UTF-8")));
		parent = ((EmitterFeature) Resources.get("parent")).spawn(FPMath.fpValue(10), 0, 0, 0, 0, 0);
	}

	@After
	public void tearDown() throws Exception {
		Resources.clear();
		// Each remove() must shrink the list, because the loop re-reads it until it is empty.
		while (emitters().size() > 0) {
			((Emitter) emitters().get(0)).remove();
		}
	}

	private static List<?> emitters() throws Exception {
		return (List<?>) RegistrationTest.field(EmitterFeature.class, "emitters", null);
	}

	private static void tick(int n) {
		for (int i = 0; i < n; i ++) {
			EmitterFeature.tickAllEmitters();
		}
	}

	@Test
	public void childEmittersAddTheirOffsetToTheParentsPosition() throws Exception {
		// Six ticks run past the parent's delay of 5 before the child is read from index 1 of the
		// list.
		tick(6);
		Emitter child = (Emitter) emitters().get(1);
		// The child's x is 10 + 2 + 1 = 13: its own offset is added to the parent's offset
		// position.
		assertEquals(FPMath.fpValue(13), child.getPosition().getX());
		assertEquals(FPMath.fpValue(12), parent.getPosition(null).getX());
		parent.setPosition(FPMath.fpValue(10), 0, 0);
		// After setting the parent to 10 again the child is still at 13, so the parent's offset is
		// applied on top of the new position.
		assertEquals(FPMath.fpValue(13), child.getPosition().getX());
	}

	@Test
	public void endlessEmitterRunsOnAfterItsDelay() throws Exception {
		// Sixty ticks is well past the delay, and duration 0 keeps the parent running with both
		// emitters still listed.
		tick(60);
		assertTrue(parent.isActive());
		assertEquals(2, emitters().size());
	}

	@Test
	public void stateChangedInATickRunsTheNewStateOnce() {
		final int[] dyingTicks = {0};
		LivingEntityFeature feature = new LivingEntityFeature("living") {
			protected EntityInstance doSpawn() {
				return new LivingEntityInstance() {
					public void spawn() { }
					protected void doRemove() { }
					public void inCollisionWith(Entity dest) { }
					public float getRadarBlip(Color c, Vector3i pos) { return 0f; }
					protected void onBirth() { }
					protected void onDeath() { }
					protected void onResOut() { }
					protected void doSpawnTick() { }
					protected void doAliveTick() { kill(); }
					protected void doDyingTick() { dyingTicks[0] ++; }
					protected void doResOut() { }
				};
			}
		};
		Entity e = feature.spawn();
		((xap.LivingEntity) e).hatch();
		// kill() in the alive tick switches the entity to dying within that tick, and hatch must
		// run the dying tick exactly once.
		assertEquals(1, dyingTicks[0]);
		e.remove();
	}
}
