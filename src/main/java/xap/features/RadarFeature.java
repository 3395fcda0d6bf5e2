/*
 * Draws a radar at a fixed screen offset: a ring, a cone that sweeps round with the instance tick,
 * and blips drawn as points. One RadarInstance is spawned when a new level starts and removed at
 * intermission or end of game, through the static feature reference set in register. Each render
 * resets the shared blip count and buffers, then calls EntityFeature.updateRadar, which feeds
 * addBlip, and draws the points from one interleaved memory block. When an NV vertex array range
 * extension is present, a fence is waited on before the buffers are rewritten and set again after
 * the draw.
 */
package xap.features;

import com.shavenpuppy.jglib.Memory;
import com.shavenpuppy.jglib.interpolators.LinearInterpolator;
import com.shavenpuppy.jglib.opengl.nvidia.AGPMemory;
import com.shavenpuppy.jglib.opengl.nvidia.GLFence;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.vector.Vector3i;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.ARBPointParameters;
import org.lwjgl.opengl.EXTPointParameters;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GLContext;
import org.lwjgl.opengl.NVFence;
import org.lwjgl.opengl.NVVertexArrayRange;
import org.lwjgl.opengl.NVVertexArrayRange2;
import org.lwjgl.util.Color;

import xap.Game;
import xap.Radar;

/**
 * Radar
 */

public class RadarFeature extends SpecialEffectFeature {

	public static final long serialVersionUID = 1L;

	// Instance

	private class RadarInstance extends SpecialEffectInstance implements Radar {

		public RadarInstance() {
		}
		
		protected void doTick() {
		}

		public boolean isVisible() {
			return true;
		}

		protected void doRemove() {
			super.doRemove();
			// Clears the feature's reference so that setVisible spawns a fresh instance the next
			// time the radar is shown.
			radar = null;
		}

		public void render() {
			int r;
			int g;
			int b;
			// Render ring
			GL11.glPushMatrix();
			try {
			
				GL11.glTranslatef (XPOS, YPOS, 0);
				GL11.glColor4ub ((byte)(239), (byte)(255), (byte)0, (byte)186);
				GL11.glEnable (GL11.GL_BLEND);
				GL11.glBlendFunc (GL11.GL_SRC_ALPHA, GL11.GL_ONE);
				GL11.glLineWidth (3f);
				GL11.glBegin (GL11.GL_LINE_LOOP);
				for (int i = 0 ; i < 32 ; i++) {
					GL11.glVertex2f(
						RADIUS * (float) Math.cos (i * Math.PI / 16.0),
						RADIUS * (float) Math.sin (i * Math.PI / 16.0)
					);
				}
				GL11.glEnd ();
				GL11.glLineWidth (1f);
	
				// Render a central trig-dash thing
				GL11.glBegin (GL11.GL_TRIANGLE_FAN);
				
				GL11.glColor4ub ((byte)(239), (byte)(255), (byte)(0), (byte)0);
				GL11.glVertex2f(0, 0);
				
				// Draw a cone that sweeps round as the tick advances
				int ang = 128;
				// The start angle drops by one PI/64 step per tick, so the cone turns a full
				// circle every 128 ticks; at tick 0 it starts at 128*PI/64 = 2PI.
				ang -= (getTick ());
				for (int i = 0 ; i < 16 ; i++) {
					r = 239;
					g = 255;
					b = 64;
					// Alpha ramps from 0 on the leading vertex to 186 on the last, so the cone
					// fades towards its front edge; for example i = 5 gives 186*5/15 = 62.
					int a = (int)LinearInterpolator.instance.interpolate(0, 186, (float)i / (16 - 1));
					GL11.glColor4ub ((byte)(r), (byte)(g), (byte)(b), (byte)(a));
					GL11.glVertex2f(
						RADIUS * (float) Math.cos (ang * Math.PI / 64.0),
						RADIUS * (float) Math.sin (ang * Math.PI / 64.0)
					);
					ang--;
				}
				GL11.glEnd ();
				
				if (fence != null) {
					// Blocks until the previous frame's point draw has finished reading the block,
					// because it is about to be overwritten.
					fence.finish();
				}
				
				// addBlip writes at offsets derived from count, so count and both buffers must be
				// reset before updateRadar adds the blips.
				count = 0;
				vertexBuffer.clear();
				colorBuffer.clear();
				EntityFeature.updateRadar(this);
				vertexBuffer.flip();
				colorBuffer.flip();
	
				// Render blips
				if (count == 0) {
					// The return still runs the finally block, so the matrix pushed above is
					// popped.
					GL11.glDisable (GL11.GL_BLEND);
					return;
				}
	
				GL11.glEnableClientState (GL11.GL_VERTEX_ARRAY);
				GL11.glEnableClientState (GL11.GL_COLOR_ARRAY);
	
				if (GLContext.getCapabilities().GL_ARB_point_parameters) {
	
					// Max size - 200 pixels
					ARBPointParameters.glPointParameterfARB (ARBPointParameters.GL_POINT_SIZE_MIN_ARB, 1);
					ARBPointParameters.glPointParameterfARB (ARBPointParameters.GL_POINT_SIZE_MAX_ARB, 200);
					// The coefficients (1, 0, 0) leave only the constant term, so attenuation does
					// not shrink the 6-pixel points, which are clamped to the range 1 to 200.
					ARBPointParameters.glPointParameterARB (ARBPointParameters.GL_POINT_DISTANCE_ATTENUATION_ARB, distanceAtten);
					GL11.glPointSize (6f);
									
				} else if (GLContext.getCapabilities().GL_EXT_point_parameters) {
					
					EXTPointParameters.glPointParameterfEXT (EXTPointParameters.GL_POINT_SIZE_MIN_EXT, 1);
					EXTPointParameters.glPointParameterfEXT (EXTPointParameters.GL_POINT_SIZE_MAX_EXT, 200);
					EXTPointParameters.glPointParameterEXT (EXTPointParameters.GL_DISTANCE_ATTENUATION_EXT, distanceAtten);
					GL11.glPointSize (6f);
					
				} else {
					
					GL11.glPointSize (6f);

				}
				GL11.glEnable (GL11.GL_POINT_SMOOTH);
				GL11.glHint (GL11.GL_POINT_SMOOTH_HINT, GL11.GL_NICEST);
				GL11.glEnable (GL11.GL_BLEND);
				// Both pointers use the 32-byte stride over the same memory, so point i's floats
				// start at byte 32*i and its colour at byte 32*i+12.
				GL11.glVertexPointer (3, VERTEX_SIZE, vertexBuffer);
				GL11.glColorPointer (4, true, VERTEX_SIZE, colorBuffer);
	
				if (GLContext.getCapabilities().GL_NV_vertex_array_range2) {
					GL11.glEnableClientState (NVVertexArrayRange2.GL_VERTEX_ARRAY_RANGE_WITHOUT_FLUSH_NV);
				} else if (GLContext.getCapabilities().GL_NV_vertex_array_range) {
					GL11.glEnableClientState (NVVertexArrayRange.GL_VERTEX_ARRAY_RANGE_NV);
				}
	
				GL11.glDrawArrays (GL11.GL_POINTS, 0, count);
				
				if (fence != null) {
					// The fence marks the end of this draw, and the finish call in the next render
					// waits on it.
					fence.set (NVFence.GL_ALL_COMPLETED_NV);
				}
	
				if (GLContext.getCapabilities().GL_NV_vertex_array_range2) {
					GL11.glDisableClientState (NVVertexArrayRange2.GL_VERTEX_ARRAY_RANGE_WITHOUT_FLUSH_NV);
				} else if (GLContext.getCapabilities().GL_NV_vertex_array_range) {
					GL11.glDisableClientState (NVVertexArrayRange.GL_VERTEX_ARRAY_RANGE_NV);
				}
	
				GL11.glDisableClientState (GL11.GL_COLOR_ARRAY);
				GL11.glDisableClientState (GL11.GL_VERTEX_ARRAY);
				GL11.glDisable (GL11.GL_BLEND);
				
			} finally {
			// Restore
				GL11.glPopMatrix();
			}

		}

		/**
		 * Add a radar blip
		 */
		public void addBlip (float size, Color c, Vector3i pos) {
			// Offsets from the player are converted from fixed point and scaled so that RANGE
			// world units map to RADIUS pixels; for example, a blip 512 units east gives x =
			// 60*512/1024 = 30.
			float x = RADIUS * FPMath.floatValue(pos.getX() - Game.getPlayer().getPosition().getX()) / RANGE;
			float y = RADIUS * FPMath.floatValue(pos.getY() - Game.getPlayer().getPosition().getY()) / RANGE;
			
			// Clip
			if (x * x + y * y > RADIUS * RADIUS) {
				// Blips outside the ring are dropped without advancing count.
				return;
			}
	
			// count<<3 is count*8 floats, which is 32 bytes and matches VERTEX_SIZE; the colour
			// offset count<<5 is the same byte step, taken within colorBuffer, which begins 12
			// bytes in.
			vertexBuffer.position (count << FLOAT_VERTEX_SHIFT);
			vertexBuffer.put (x);
			vertexBuffer.put (y);
	
			colorBuffer.position(count << VERTEX_SHIFT);
			c.writeRGB(colorBuffer);
			// Every blip gets the same alpha of 224, whatever colour is passed.
			colorBuffer.put ((byte)(224 & 0xff)); // alpha
			
			count++;
		}
	}

	private static RadarFeature feature;

	/**
	 * Constructor for RadarFeature.
	 * @param name the feature name
	 */
	public RadarFeature(String name) {
		super(name);
	}

	/**
	 * @see xap.features.SpecialEffectFeature#doSpawn()
	 */
	protected SpecialEffectInstance doSpawn() {
		return new RadarInstance();
	}
	
	private transient RadarInstance radar;
	private static final float RADIUS = 60;
	private static final float RANGE = 1024;

	/**
	 * Instantiate the radar
	 */
	private void setVisible (boolean visible) {
		// Acts on the registered feature: it spawns only when no radar exists and removes only
		// when one does, so repeated calls with the same value do nothing.
		if (feature.radar == null && visible) {
			feature.radar = (RadarInstance) feature.spawn(0,0,0,0,0,0,true);
		} else if (feature.radar != null && !visible) {
			feature.radar.remove();
			feature.radar = null;
		}
	}

	public void register() {
		super.register();
		// Only one RadarFeature may be registered at a time, because setVisible works through this
		// static reference.
		assert feature == null;
		feature = this;
		GameModeFeature.addGameEventListener(this);
	}
	
	public void deregister() {
		super.deregister();
		feature = null;
		GameModeFeature.removeGameEventListener(this);
	}
	
	private static final int MAX_POINTS = 2048;
	private static FloatBuffer distanceAtten = BufferUtils.createFloatBuffer(64);
	static {
		// Only the first three of the 64 floats are filled; rewind puts the position back at 0 so
		// GL reads from the start.
		distanceAtten.put (new float[] { 1.0f, 0.0f, 0.0f });
		distanceAtten.rewind();
	}
	private static final float XPOS = 64f;
	private static final float YPOS = 64f;
		
	// 0-11 vertex. 12-15: color, 16-31: empty
	private static final int VERTEX_SIZE = 32;
	/**
	 * VERTEX_SHIFT is log2 of the 32-byte stride; FLOAT_VERTEX_SHIFT is log2 of the 8 floats in
	 * that stride.
	 */
	private static final int VERTEX_SHIFT = 5;
	private static final int FLOAT_VERTEX_SHIFT = 3;
	private static final int COLOR_OFFSET = 12;

	private transient Memory memory;
	private transient FloatBuffer vertexBuffer;
	private transient ByteBuffer colorBuffer;
	private transient int count;
	private transient GLFence fence;
	
	protected void doCreate() throws Exception {
		
		super.doCreate();

		// Allocate vertex array memory
		if (vertexBuffer == null) {
			
			// Reserves room for MAX_POINTS interleaved points: 2048*32 = 65536 bytes.
			memory = AGPMemory.allocate (MAX_POINTS * VERTEX_SIZE);
			vertexBuffer = memory.getBuffer().asFloatBuffer();
			colorBuffer = Memory.chop (memory.getBuffer(), COLOR_OFFSET);

			// A fence is created only when a vertex array range extension exists, and render
			// checks it for null before use.
			if (GLContext.getCapabilities().GL_NV_vertex_array_range || GLContext.getCapabilities().GL_NV_vertex_array_range2) {
				fence = new GLFence();
				fence.create();
			}

		}

	}

	protected void doDestroy() {
		super.doDestroy();
		// The memory is released only when it was actually created, so destroying a feature that
		// was never created does nothing.
		if (memory != null && memory.isCreated()) {
			memory.destroy();
		}
		vertexBuffer = null;
		colorBuffer = null;
		memory = null;
		if (fence != null) {
			fence.destroy();
		}
		fence = null;
	}

	public void onNewLevel() throws Exception {
		super.onNewLevel();
		if (!isCreated()) {
			// Creates the feature on demand, because render needs the buffers that doCreate
			// allocates before the radar is shown.
			create ();
		}
		setVisible (true);
	}

	public void onIntermission() throws Exception {
		super.onIntermission();
		setVisible(false);
	}

	public void onEndGame() throws Exception {
		super.onEndGame();
		setVisible(false);
	}

}
