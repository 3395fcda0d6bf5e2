/*
 * Loads two spark features from inline XML, allocates one spark from each, ticks every particle
 * three times at 30Hz and checks the falling spark's vertical velocity and the sliding spark's
 * horizontal velocity.
 */
package xap.resources;

import static org.junit.Assert.*;

import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.util.FPMath;

import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Test;

import xap.Game;
import xap.Options;
import xap.Particle;
import xap.features.ParticleFeature;
import xap.menu.RegistrationTest;

/**
 * Sparks at 30Hz: gravity pulls by the mass each tick, and friction stops a slow spark. The pools
 * are large because particles other tests left allocated count against the global limit.
 */
public class ParticleMovementTest {

	/**
	 * These attributes are shared, so mass and friction are the only attributes that differ
	 * between the two features.
	 */
	private static final String SPARK = " poolsize='1000' duration='100' colorsequence='cs' mindistance='0' maxdistance='0' minvelocity='0' maxvelocity='0' minbounce='0' maxbounce='0'";

	/**
	 * Both features name the colour sequence cs, which is defined first in the same document.
	 */
	private static final String XML = "<resources>"
		+ "<r class='com.shavenpuppy.jglib.resources.ColorSequenceResource' name='cs'><color r='255' g='255' b='255' a='255' duration='10' fade='0'/></r>"
		+ "<r class='xap.particles.SimplePointParticleFeature' name='falling'" + SPARK + " minmass='1' maxmass='1' minfriction='0' maxfriction='0'/>"
		+ "<r class='xap.particles.SimplePointParticleFeature' name='sliding'" + SPARK + " minmass='0' maxmass='0' minfriction='1' maxfriction='1'/>"
		+ "</resources>";

	@After
	public void tearDown() {
		// Clearing the registry after each test means later tests cannot look these resources up.
		Resources.clear();
	}

	@Test
	public void sparksFallByTheirMassAndFrictionStopsASlowOne() throws Exception {
		Options options = new Options();
		RegistrationTest.field(options, "thirtyHertz", true);
		// The options are installed on Game before any resource is loaded or particle ticked.
		RegistrationTest.field(Game.class, "options", options);
		Resources.load(new ByteArrayInputStream(XML.getBytes("UTF-8")));
		Particle falling = ((ParticleFeature) Resources.get("falling")).allocate(0, 0, FPMath.fpValue(1000), 0, 0, 0);
		Particle sliding = ((ParticleFeature) Resources.get("sliding")).allocate(0, 0, FPMath.fpValue(1000), FPMath.ONE / 2, 0, 0);
		for (int i = 0; i < 3; i ++) {
			ParticleFeature.tickAllParticles();
		}
		// Each tick adds -2 (the message's 1 << 1), so three ticks reach the fixed-point value -6.
		assertEquals("three ticks of mass 1 << 1", FPMath.fpValue(-6), falling.getVelocity().getZ());
		// With mass 0 and friction 1, the sliding spark must have no x velocity left after three
		// ticks.
		assertEquals(0, sliding.getVelocity().getX());
	}
}
