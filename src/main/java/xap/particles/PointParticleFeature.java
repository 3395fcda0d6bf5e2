package xap.particles;

import static org.lwjgl.opengl.ARBPointParameters.GL_POINT_DISTANCE_ATTENUATION_ARB;
import static org.lwjgl.opengl.ARBPointParameters.GL_POINT_SIZE_MAX_ARB;
import static org.lwjgl.opengl.ARBPointParameters.GL_POINT_SIZE_MIN_ARB;
import static org.lwjgl.opengl.EXTPointParameters.GL_DISTANCE_ATTENUATION_EXT;
import static org.lwjgl.opengl.EXTPointParameters.GL_POINT_SIZE_MAX_EXT;
import static org.lwjgl.opengl.EXTPointParameters.GL_POINT_SIZE_MIN_EXT;
import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.NVVertexArrayRange2.GL_VERTEX_ARRAY_RANGE_WITHOUT_FLUSH_NV;

import com.shavenpuppy.jglib.Memory;
import com.shavenpuppy.jglib.MultiBuffer;
import com.shavenpuppy.jglib.opengl.nvidia.AGPMemory;
import com.shavenpuppy.jglib.opengl.nvidia.GLFence;
import com.shavenpuppy.jglib.util.FPMath;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.ARBPointParameters;
import org.lwjgl.opengl.EXTPointParameters;
import org.lwjgl.opengl.GLContext;
import org.lwjgl.opengl.NVFence;
import org.lwjgl.opengl.NVVertexArrayRange;
import org.lwjgl.util.Color;

import xap.features.ParticleFeature;

/**
 * A Particle Feature that uses a point to describe itself
 */
public abstract class PointParticleFeature extends ParticleFeature {

	public static final long serialVersionUID = 1L;

	/** Maximum number of points we support */
	private static final int MAX_POINTS = 2048;
	
	/** 32 bytes each: 3 floats for X, Y, Z, then 4 unsigned bytes for color (RGBA format), then padding */
	private static final int VERTEX_SIZE = 32;
	/**
	 * The shifts match the layout. count << 5 is a vertex's byte offset (32 bytes each) and count
	 * << 3 its float offset (8 floats each). For point 2 the coordinates start at float 16 and the
	 * colour at byte 64 + 12 = 76.
	 */
	private static final int VERTEX_SHIFT = 5;
	private static final int FLOAT_VERTEX_SHIFT = 3;
	private static final int COLOR_OFFSET = 3 * 4;
	
	/** The memory we use */
	private static Memory memory;
	
	/** The buffer we write to */
	private static MultiBuffer buffer;
	
	/** Vertex buffer */
	private static FloatBuffer vertexBuffer;
	
	/** Colors */
	private static ByteBuffer colorBuffer;
	
	/** Number of live point particles */
	private static int numPoints;
	
	/** Registry of Particle Features that use point particles */
	private static final ArrayList registry = new ArrayList(4);
	
	/** Number of points written this frame */
	private static int count;

	/** Fence */
	private static GLFence fence;
	
	/**
	 * Only the first three values are used: the constant, linear and quadratic attenuation terms.
	 */
	private static FloatBuffer distanceAtten = BufferUtils.createFloatBuffer(16);
	static {
		distanceAtten.put(new float[] {1.0f, 0.1f, 0.001f});
		distanceAtten.rewind();
	}

	/** An instance of a point particle */
	protected abstract class PointParticleInstance extends ParticleFeature.ParticleInstance {

		/** The color of the particle */
		protected final Color color = new Color();
		
		/**
		 * CTOR
		 */
		protected PointParticleInstance() {
		}
		
		/** 
		 * Called whenever we render the point particle
		 */
		private void write() {
			
			// Write vertex data
			buffer.floats.position(count << FLOAT_VERTEX_SHIFT);
			buffer.floats.put(FPMath.floatValue(position.getX()));
			buffer.floats.put(FPMath.floatValue(position.getY()));
			buffer.floats.put(FPMath.floatValue(position.getZ()));
			
			// Write color data
			buffer.bytes.position((count << VERTEX_SHIFT) + COLOR_OFFSET);
			color.writeRGBA(buffer.bytes);
			
			count++;
		}
		
		/**
		 * Called when we're destroyed
		 */
		protected final void doDeallocate() {
			// numPoints is kept in step with spawn and deallocation here. Both methods are final,
			// so subclasses hook in through doPointParticleSpawn and doPointParticleDeallocate
			// instead.
			numPoints--;
			doPointParticleDeallocate();
		}
		
		/**
		 * Called when we're destroyed
		 */
		protected abstract void doPointParticleDeallocate();

		/**
		 * Called when we're created
		 */
		protected final void doSpawn() {
			numPoints++;
			doPointParticleSpawn();
		}
		
		/**
		 * Called when we're spawned
		 */
		protected abstract void doPointParticleSpawn();

		/**
		 * @return true
		 */
		protected boolean isActive() {
			return true;
		}

	}
	
	/**
	 * CTOR
	 */
	public PointParticleFeature() {
	}

	/**
	 * CTOR
	 * @param id
	 */
	public PointParticleFeature(String id) {
		super(id);
	}
	
	/**
	 * Render all registered point particles
	 */
	public static void renderPointParticles() {
		if (fence != null) {
			// Waits until the previous draw has finished before the shared vertex memory is
			// overwritten.
			fence.finish();
		}
		
		// count is the write cursor for all features this frame. The loop and each feature's write
		// stop at MAX_POINTS, so any particles past that are not drawn.
		count = 0;
		vertexBuffer.clear();
		colorBuffer.clear();
		
		int n = registry.size();
		for (int i = 0; i < n && count < MAX_POINTS; i++) {
			PointParticleFeature ppf = (PointParticleFeature) registry.get(i);
			ppf.write();
		}
		
		// Nothing was written, so return before any GL state is changed and there is nothing to
		// restore.
		if (count == 0) {
			return;
		}

		glEnableClientState(GL_VERTEX_ARRAY);
        glEnableClientState(GL_COLOR_ARRAY);
  
        // NB ARBPointParameters is not the same as EXTPointParameters!
        if (GLContext.getCapabilities().GL_ARB_point_parameters) {
			// Set the pointsprite point size
			ARBPointParameters.glPointParameterfARB(GL_POINT_SIZE_MIN_ARB, 1);
			// With these terms the size is 32 * sqrt(1 / (1 + 0.1d + 0.001d²)), clamped to 1..200.
			// At distance 10 that is about 32 * 0.69 ≈ 22.
			ARBPointParameters.glPointParameterfARB(GL_POINT_SIZE_MAX_ARB, 200);
			
			// Set the distance attenuation
			ARBPointParameters.glPointParameterARB(GL_POINT_DISTANCE_ATTENUATION_ARB, distanceAtten);
			
			// Set the default point size, which will be multiplied by the distance attenuation (which is between min and max size)
			glPointSize(32.0f);
        } else if (GLContext.getCapabilities().GL_EXT_point_parameters) {
			// Set the pointsprite point size
			EXTPointParameters.glPointParameterfEXT(GL_POINT_SIZE_MIN_EXT, 1);
			EXTPointParameters.glPointParameterfEXT(GL_POINT_SIZE_MAX_EXT, 200);
			
			// Set the distance attenuation
			EXTPointParameters.glPointParameterEXT(GL_DISTANCE_ATTENUATION_EXT, distanceAtten);
			
			// Set the default point size, which will be multiplied by the distance attenuation (which is between min and max size)
			glPointSize(32.0f);
        } else {
        	// No point parameter support: use a fixed point size
        	glPointSize(3.0f);
        }
        
		glEnable(GL_POINT_SMOOTH);
		glHint(GL_POINT_SMOOTH_HINT, GL_NICEST);
		glEnable(GL_BLEND);

        vertexBuffer.flip();
        colorBuffer.flip();
        glVertexPointer(3, VERTEX_SIZE, vertexBuffer);
		glColorPointer(4, true, VERTEX_SIZE, colorBuffer);
		
		if (GLContext.getCapabilities().GL_NV_vertex_array_range2) {
			glEnableClientState(GL_VERTEX_ARRAY_RANGE_WITHOUT_FLUSH_NV);
		} else if (GLContext.getCapabilities().GL_NV_vertex_array_range) {
			glEnableClientState(NVVertexArrayRange.GL_VERTEX_ARRAY_RANGE_NV);
		}

		glDrawArrays(GL_POINTS, 0, count);

		// The fence is set after the draw, so the next call's finish() blocks until this draw has
		// read the buffer.
		if (fence != null) {
			fence.set(NVFence.GL_ALL_COMPLETED_NV);
		}
		
		if (GLContext.getCapabilities().GL_NV_vertex_array_range2) {
			glDisableClientState(GL_VERTEX_ARRAY_RANGE_WITHOUT_FLUSH_NV);
		} else if (GLContext.getCapabilities().GL_NV_vertex_array_range) {
			glDisableClientState(NVVertexArrayRange.GL_VERTEX_ARRAY_RANGE_NV);
		}

		// Client arrays and blending are switched off again so later rendering starts without
		// them.
		glDisableClientState(GL_COLOR_ARRAY);
		glDisableClientState(GL_VERTEX_ARRAY);
		glDisable(GL_BLEND);
	}
	
	/**
	 * Write all particles
	 */
	private void write() {
		int n = getNumParticles();
		ParticleInstance[] p = getParticles();
		for (int i = 0; i < n; i++) {
			if (count >= MAX_POINTS) {
				return;
			}

			((PointParticleInstance) p[i]).write();
		}
	}
	
	public void register() {
		super.register();
		
		// Registered features are written in registration order each frame, so later ones lose
		// points first when MAX_POINTS is reached.
		registry.add(this);
	}
	
	public void deregister() {
		super.deregister();
		
		registry.remove(this);
	}

	/**
	 * Initialise
	 */
	public static void init() throws Exception {
		// Repeated calls do nothing until cleanup() clears buffer. The fence is only created when
		// an NV vertex array range extension is present, and stays null otherwise.
		if (buffer == null) {
			// Get memory
			memory = AGPMemory.allocate(MAX_POINTS * VERTEX_SIZE);

			// Map buffers
			buffer = new MultiBuffer(memory.getBuffer());
			// Both views share the one allocation. Colours start 12 bytes in, and vertices are 32
			// bytes apart in both views.
			vertexBuffer = Memory.chop(buffer.bytes, 0).asFloatBuffer(); 
			colorBuffer = Memory.chop(buffer.bytes, COLOR_OFFSET);

			if (GLContext.getCapabilities().GL_NV_vertex_array_range || GLContext.getCapabilities().GL_NV_vertex_array_range2) {
				// Create fence
				fence = new GLFence();
				fence.create();
			}
		}
	}

	public static void cleanup() {
		buffer = null;
		vertexBuffer = null;
		colorBuffer = null;
		memory = null;
		fence = null;
	}
}
