/*
 * Animates a textured rectangle as a grid of points that drift toward fixed home positions, get
 * pushed by mouse movement, and are drawn as indexed triangles with an optional offset shadow.
 * Settings come from XML in load, and doCreate resolves the texture names. Each spawned instance
 * keeps its point state in parallel float arrays and copies positions each tick into an
 * interleaved vertex buffer in AGP memory. When NVIDIA vertex array range is available, render
 * sets a fence after drawing and the next doTick waits on it before rewriting vertex data.
 */
package xap.effects;

import com.shavenpuppy.jglib.Memory;
import com.shavenpuppy.jglib.Resource.Loader;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.opengl.GLTexture;
import com.shavenpuppy.jglib.opengl.nvidia.AGPMemory;
import com.shavenpuppy.jglib.opengl.nvidia.GLFence;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.XMLUtil;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.lwjgl.opengl.GLContext;
import org.lwjgl.opengl.NVFence;
import org.lwjgl.opengl.NVVertexArrayRange;
import org.lwjgl.opengl.NVVertexArrayRange2;
import org.lwjgl.util.vector.Vector2f;
import org.w3c.dom.Element;

import xap.Compass;
import xap.FluxMouse;
import xap.Game;
import xap.features.SpecialEffectFeature;

import static org.lwjgl.opengl.GL11.*;

/**
 * WobblyPlaneEffect
 * A wobbly planar effect. Accepts a texture and wobbles it around
 */
public class WobblyPlaneEffect extends SpecialEffectFeature {

	public static final long serialVersionUID = 1L;

	// Vertex layout: 32 bytes per vertex, tex coords 12 bytes in
	private static final int VERTEX_SIZE = 32;
	private static final int VERTEX_SHIFT = 5;
	/**
	 * A vertex index shifted left by 3 gives its first float (8 floats = 32 bytes per vertex),
	 * where x and y are stored.
	 */
	private static final int VERTEX_SHIFT2 = 3;
	private static final int TEXCOORDS_OFFSET = 12;
	/**
	 * Tex coords start 3 floats into each vertex, the float form of the 12-byte offset.
	 */
	private static final int TEXCOORDS_OFFSET2 = 3;
	
	/**
	 * Holds one live plane: home positions, current positions and velocities for every grid point,
	 * plus the GPU-visible vertex and index memory freed in doRemove.
	 */
	private class WobblyPlaneEffectInstance extends SpecialEffectInstance {

		private final FloatBuffer vertexBuf;
		private final FloatBuffer texCoordBuf;
		private final IntBuffer indexBuf;
		private final Memory vertexMemory;
		private final Memory indexMemory;
		/**
		 * Stays null unless an NV vertex array range extension is present, so every fence call is
		 * guarded by a null check.
		 */
		private GLFence fence;
		
		// Home coordinates
		private final float [] hx;
		private final float [] hy;
		
		// Points
		private final float [] x;
		private final float [] y;
		
		// Deltas
		private final float [] dx;
		private final float [] dy;
		
		/**
		 * A grid of tilesAcross by tilesDown tiles has (tilesAcross+1)*(tilesDown+1) points; for
		 * example 4 by 3 tiles gives 20 points, 640 vertex bytes and 72 indices. Tex coords are
		 * written once here, while positions are written each tick.
		 */
		protected WobblyPlaneEffectInstance() throws Exception {
			int ncoords = (tilesAcross+1)*(tilesDown+1);
			vertexMemory = AGPMemory.allocate(VERTEX_SIZE*ncoords);
			indexMemory = AGPMemory.allocate(tilesAcross*tilesDown*6*4);
			vertexBuf = vertexMemory.getBuffer().asFloatBuffer();
			// A float view starting 12 bytes in, so the tex coord pointer can share the 32-byte
			// stride with the vertex pointer.
			texCoordBuf = Memory.chop(vertexMemory.getBuffer(), TEXCOORDS_OFFSET).asFloatBuffer();
			indexBuf = indexMemory.getBuffer().asIntBuffer();
			
			x = new float[ncoords];
			y = new float[ncoords];
			hx = new float[ncoords];
			hy = new float[ncoords];
			dx = new float[ncoords];
			dy = new float[ncoords];
			
			int index = 0;
			for (int yy = 0; yy <= tilesDown; yy++) {
				for (int xx = 0; xx <= tilesAcross; xx++) {
					hx[index] = (xx * width)/(float)tilesAcross;
					hy[index] = (yy * height)/(float)tilesDown;
					x[index] = hx[index];
					y[index] = hy[index];
					// Initial velocity per axis is uniform in [-acceleration, acceleration), so
					// the plane starts moving at once.
					dx[index] = (float)(Math.random()*acceleration*2)-acceleration;
					dy[index] = (float)(Math.random()*acceleration*2)-acceleration;
					// The tex coords
					vertexBuf.position((index << VERTEX_SHIFT2)+TEXCOORDS_OFFSET2);
					vertexBuf.put(xx/(float)tilesAcross);
					vertexBuf.put((tilesDown-yy)/(float)tilesDown);
					
					index++;
				}
			}
			
			// Write index buffer
			for (int yy = 0; yy < tilesDown; yy++) {
				// Each tile is split into two triangles sharing the (xx,yy)-(xx+1,yy+1) diagonal;
				// face culling is enabled in render, so this winding order decides which faces are
				// drawn.
				for (int xx = 0; xx < tilesAcross; xx++) {
					indexBuf.put(index(xx, yy));
					indexBuf.put(index(xx+1, yy));
					indexBuf.put(index(xx+1, yy+1));
					
					indexBuf.put(index(xx, yy));
					indexBuf.put(index(xx+1, yy+1));
					indexBuf.put(index(xx, yy+1));
				}
			}

			// Sets each limit at the last value written, then position to zero, so the buffers can
			// be read from the start.
			vertexBuf.flip();
			indexBuf.flip();
			
			if (GLContext.getCapabilities().GL_NV_vertex_array_range || GLContext.getCapabilities().GL_NV_vertex_array_range2) {

				fence = new GLFence();
				fence.create();				
			}
		}
		
		/**
		 * Frees the AGP memory and the fence; the instance must not be ticked or rendered
		 * afterwards.
		 */
		protected void doRemove() {
			vertexMemory.destroy();
			indexMemory.destroy();
			if (fence != null) {
				fence.destroy();
				fence = null;
			}
		}

		/**
		 * Only points with 0 <= x < tilesAcross and 0 <= y < tilesDown are changed; other
		 * coordinates are ignored, so callers may pass neighbours off the grid.
		 */
		private void accelerate(int x, int y, int ax, int ay) {
			if (x >= 0 && x < tilesAcross && y >= 0 && y < tilesDown) {
				int i = index(x, y);
				dx[i] += ax;
				dy[i] += ay;

				// Crop it		
				float len = (float)Math.sqrt(dx[i]*dx[i] + dy[i]*dy[i]);
				// Scales the velocity down to maxSpeed while keeping its direction, e.g. (3,4)
				// with maxSpeed 2.5 becomes (1.5,2).
				if (len > maxSpeed) {
					dx[i] = maxSpeed * (dx[i]/len);
					dy[i] = maxSpeed * (dy[i]/len);
				}
			}
		}

		/**
		 * The locals dx and dy shadow the velocity arrays and hold the mouse motion in this
		 * method.
		 */
		protected void doTick() {
			// Find mouse coords

			int dx = FluxMouse.getDX();
			int dy = FluxMouse.getDY();

			if (dx != 0 || dy != 0) {
				float mousex = FluxMouse.getX();
				float mousey = FluxMouse.getY();
				float left = FPMath.floatValue(position.getX()) - width/2.0f;
				float bottom = FPMath.floatValue(position.getY()) - height/2.0f;
				float right = FPMath.floatValue(position.getX()) + width/2.0f;
				float top = FPMath.floatValue(position.getY()) + height/2.0f;

				if (mousex >= left && mousex <= right
						&& mousey >= bottom && mousey <= top) {

					mousex -= left;
					mousey -= bottom;
					// Maps the mouse into tile units relative to the plane's bottom-left corner,
					// then clamps it to the grid.
					mousex = (mousex / width) * tilesAcross;
					mousey = (mousey / height) * tilesDown;
					mousex = Math.min(tilesAcross, Math.max(0, mousex));
					mousey = Math.min(tilesDown, Math.max(0, mousey));

					accelerate((int)mousex, (int)mousey, dx, dy);
					// Edge neighbours get half the mouse delta and diagonal ones a quarter; shifts
					// round toward negative infinity, so dx 5 gives 5, 2, 1 and dx -5 gives -5,
					// -3, -2.
					accelerate((int)mousex - 1, (int)mousey, dx >> 1, dy >> 1);
					accelerate((int)mousex + 1, (int)mousey, dx >> 1, dy >> 1);
					accelerate((int)mousex, (int)mousey - 1, dx >> 1, dy >> 1);
					accelerate((int)mousex, (int)mousey + 1, dx >> 1, dy >> 1);
					accelerate((int)mousex - 1, (int)mousey - 1, dx >> 2, dy >> 2);
					accelerate((int)mousex + 1, (int)mousey - 1, dx >> 2, dy >> 2);
					accelerate((int)mousex - 1, (int)mousey + 1, dx >> 2, dy >> 2);
					accelerate((int)mousex + 1, (int)mousey + 1, dx >> 2, dy >> 2);
				}
			}

			// Wobble around
			
			wobble();
			// wobble moves the points with the current velocities; wibble then adds neighbour
			// forces that take effect on the next tick.
			wibble();
			
			// Wait until the previous frame's draw has finished with the vertex data
			if (fence != null) {
				// Blocks until the GPU has finished the draws fenced at the end of the last
				// render, because it reads this vertex memory directly.
				fence.finish();
			}

			for (int yy = 0; yy <= tilesDown; yy++) {
				for (int xx = 0; xx <= tilesAcross; xx++) {
					int index = index(xx, yy);

					// Set vertex coords
					vertexBuf.position(index << VERTEX_SHIFT2);
					vertexBuf.put(x[index]);
					vertexBuf.put(y[index]);
				}
			}
						
			// Only x and y of each vertex are rewritten; rewind returns the position to zero for
			// the pointer calls in render.
			vertexBuf.rewind();
		}
		
		public boolean isVisible() {
			return true;
		}

		/**
		 * Modulate mode tints the texture by glColor, which is how the fade and the black shadow
		 * are produced.
		 */
		public void render() {

			glEnable(GL_TEXTURE_2D);
			glEnable(GL_BLEND);
			glEnable(GL_CULL_FACE);
			glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
			glTexEnvi(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, GL_MODULATE);

			glPushMatrix();
			try {
				glTranslatef(FPMath.floatValue(position.getX()) - width/2.0f, FPMath.floatValue(position.getY()) - height/2.0f, 0);

				glEnableClientState(GL_VERTEX_ARRAY);
				glEnableClientState(GL_TEXTURE_COORD_ARRAY);

				// Both pointers use the 32-byte stride, so each reads its two floats from the same
				// interleaved record.
				glVertexPointer(2, VERTEX_SIZE, vertexBuf);
				glTexCoordPointer(2, VERTEX_SIZE, texCoordBuf);
				
				if (GLContext.getCapabilities().GL_NV_vertex_array_range2) {
					glEnableClientState(NVVertexArrayRange2.GL_VERTEX_ARRAY_RANGE_WITHOUT_FLUSH_NV);

				} else if (GLContext.getCapabilities().GL_NV_vertex_array_range) {
					glEnableClientState(NVVertexArrayRange.GL_VERTEX_ARRAY_RANGE_NV);
				}

				// LWJGL takes the index count from the buffer's remaining elements, so this
				// ensures all tilesAcross*tilesDown*6 indices are drawn.
				indexBuf.rewind();

				if (shadowTextureResource != null) {
					shadowTextureResource.render();
					
					// Draw shadow
					glPushMatrix();
					try {
						glTranslatef(shadowXOffset, shadowYOffset, 0);
						// Shadow alpha is half the subject alpha, e.g. fadeInSpeed 4 at tick 30
						// gives 120 for the subject and 60 here; the subject reaches full 255 from
						// tick 64.
						glColor4ub((byte)0, (byte)0, (byte)0, (byte)(Math.min(255, getTick() * fadeInSpeed)>>1));
						glDrawElements(GL_TRIANGLES, indexBuf);				
					} finally {
						glPopMatrix();
					}
				}
				
				// Draw subject
				textureResource.render();
				glColor4ub((byte)~0, (byte)~0, (byte)~0, (byte)Math.min(255, getTick() * fadeInSpeed));
				glDrawElements(GL_TRIANGLES, indexBuf);
				
				if (fence != null) {
					// Marks the end of this frame's draws for the fence wait in the next doTick.
					fence.set(NVFence.GL_ALL_COMPLETED_NV);
				}
				if (GLContext.getCapabilities().GL_NV_vertex_array_range2) {
					glDisableClientState(NVVertexArrayRange2.GL_VERTEX_ARRAY_RANGE_WITHOUT_FLUSH_NV);
				} else if (GLContext.getCapabilities().GL_NV_vertex_array_range) {
					glDisableClientState(NVVertexArrayRange.GL_VERTEX_ARRAY_RANGE_NV);
				}
				glDisableClientState(GL_VERTEX_ARRAY);
				glDisableClientState(GL_TEXTURE_COORD_ARRAY);
			} finally {
				glPopMatrix();
				glDisable(GL_TEXTURE_2D);
				glDisable(GL_CULL_FACE);
			}
		}
		
		/**
		 * Only interior points are visited, and each is pulled toward each of eight neighbours
		 * found through the Compass offsets.
		 */
		private void wibble() {
			// Apply forces
			for (int yy = 1; yy < tilesDown; yy++) {
				for (int xx = 1; xx < tilesAcross; xx++) {
					int thisIndex = index(xx, yy);
					
					for (int i = 0; i < 8; i++) {
						int idx = index(xx+Compass.dx[i], yy+Compass.dy[i]);
						float xxx = (x[idx]-x[thisIndex]);
						float yyy = (y[idx]-y[thisIndex]);
						// Dividing by five times the distance makes each pull 0.2 long whatever
						// the distance, so equal pulls from opposite sides cancel.
						float distance = ((float)Math.sqrt(xxx*xxx+yyy*yyy) * 5);
						xxx = xxx / distance;
						yyy = yyy / distance;

						dx[thisIndex] += xxx;
						dy[thisIndex] += yyy;
					}
				}
			}	
		}

		/**
		 * Each axis speeds up toward home by acceleration, capped at maxSpeed; speed then drops by
		 * deceleration before the point moves.
		 */
		private void wobble() {
			// Meander coords back to home positions
			for (int yy = 0; yy <= tilesDown; yy++) {
				for (int xx = 0; xx <= tilesAcross; xx++) {
					int index = index(xx, yy);
					
					// Accelerate each point towards its home position
					if (x[index] > hx[index]) {
						dx[index] = Math.max(-maxSpeed, dx[index] - acceleration);
					} else {
						dx[index] = Math.min(maxSpeed, dx[index] + acceleration);
					}
					if (y[index] > hy[index]) {
						dy[index] = Math.max(-maxSpeed, dy[index] - acceleration);
					} else {
						dy[index] = Math.min(maxSpeed, dy[index] + acceleration);
					}					
					float len = (float)Math.sqrt(dx[index]*dx[index]+dy[index]*dy[index]);
					// E.g. velocity (0.3,0.4) has length 0.5; with deceleration 0.1 it becomes
					// (0.24,0.32).
					dx[index] = (len - deceleration) * (dx[index]/len);
					dy[index] = (len - deceleration) * (dy[index]/len);
					
					x[index] += dx[index];
					y[index] += dy[index];
					
					// Keep the points within range
					x[index] = Math.max(hx[index]-range, Math.min(hx[index]+range, x[index]));
					y[index] = Math.max(hy[index]-range, Math.min(hy[index]+range, y[index]));
				}
			}			
		}
		
		/**
		 * Row-major point index, e.g. with 4 tiles across point (2,1) is 2 + 1*5 = 7.
		 */
		private int index(int xx, int yy) {
			return xx+yy*(tilesAcross+1);
		}
		
	}
	
	private static final Vector2f mouseMove = new Vector2f();
	private static final float [] distance = new float[8];
	
	private String texture;
	private String shadowTexture;
	private float acceleration;
	private float deceleration;
	private float maxAcceleration;
	private float maxSpeed;
	private float range;
	private int tilesAcross;
	private int tilesDown;
	private int width;
	private int height;
	private int fadeInSpeed;
	private int shadowXOffset;
	private int shadowYOffset;
	
	private transient GLTexture textureResource;
	private transient GLTexture shadowTextureResource;
	
	public WobblyPlaneEffect() {
	}

	public WobblyPlaneEffect(String name) {
		super(name);
	}

	/**
	 * On failure the exception goes to Game.handleException and null is returned instead of an
	 * instance.
	 */
	protected SpecialEffectInstance doSpawn() {
		try {
			return new WobblyPlaneEffectInstance();
		} catch (Exception e) {
			Game.handleException(e);
			return null;
		}
	}
	
	/**
	 * Texture, acceleration, maxacceleration, maxspeed, tile counts, size, deceleration and range
	 * have no defaults; shadow offsets default to -16,16 and fadeinspeed to 1.
	 */
	public void load(Element element, Loader loader) throws Exception {
		super.load(element, loader);
		texture = XMLUtil.getString(element, "texture");
		shadowTexture = XMLUtil.getString(element, "shadowtexture", null);
		shadowXOffset = XMLUtil.getInt(element, "shadowxoffset", -16);
		shadowYOffset = XMLUtil.getInt(element, "shadowyoffset", 16);
		acceleration = XMLUtil.getFloat(element, "acceleration");
		maxAcceleration = XMLUtil.getFloat(element, "maxacceleration");
		maxSpeed = XMLUtil.getFloat(element, "maxspeed");
		tilesAcross = XMLUtil.getInt(element, "tilesacross");
		tilesDown = XMLUtil.getInt(element, "tilesdown");
		width = XMLUtil.getInt(element, "width");
		height = XMLUtil.getInt(element, "height");
		deceleration = XMLUtil.getFloat(element, "deceleration");
		range = XMLUtil.getFloat(element, "range");
		fadeInSpeed = XMLUtil.getInt(element, "fadeinspeed", 1);
	}


	protected void doCreate() throws Exception {
		super.doCreate();
		// The shadow texture is looked up only when named, leaving shadowTextureResource null so
		// render skips the shadow pass.
		textureResource = (GLTexture)Resources.get(texture);
		if (shadowTexture != null) {
			shadowTextureResource = (GLTexture)Resources.get(shadowTexture);
		}
	}

	protected void doDestroy() {
		super.doDestroy();
		// Drops the texture references that doCreate resolved.
		textureResource = null;
		shadowTextureResource = null;
	}
	
}
