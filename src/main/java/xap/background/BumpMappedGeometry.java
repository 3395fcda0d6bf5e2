/*
 * Wraps one interleaved vertex buffer in three float views, for positions, texture coordinates and
 * light vectors, all sharing the 32-byte stride. The setup methods rewind a view and hand it to
 * the GL array pointers. getVertex, setLightVector and write first move a view to the vertex, then
 * read or write.
 */
package xap.background;

import com.shavenpuppy.jglib.Memory;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Vector3f;

/**
 * Interleaved geometry arrays for bump mapped rendering: each vertex holds its position,
 * texture coordinates and light vector.
 * 
 */
public class BumpMappedGeometry extends BackgroundGeometry {

	private static final int TEXCOORDS0_OFFSET = 12;
	private static final int TEXCOORDS0_OFFSET2 = TEXCOORDS0_OFFSET >> 2;
	private static final int NORMAL_OFFSET = 20;
	private static final int NORMAL_OFFSET2 = NORMAL_OFFSET >> 2;
	/**
	 * At 32 bytes per vertex, the position fills bytes 0-11, two texture coordinates fill 12-19
	 * and the three-float light vector fills 20-31, matching the offsets above; VERTEX_SHIFT is
	 * log2 of this size.
	 */
	public static final int VERTEX_SIZE = 3*4 + 3*4 + 2*4; /* xyz, texcoord, normal */
	private static final int VERTEX_SHIFT = 5;
	private static final int VERTEX_SHIFT2 = VERTEX_SHIFT - 2;

	private final FloatBuffer vertexBuf;
	private final FloatBuffer normalBuf;
	private final FloatBuffer texCoordsBuf;

	public BumpMappedGeometry(ByteBuffer buf) {
		vertexBuf = buf.asFloatBuffer();
		normalBuf = Memory.chop(buf, NORMAL_OFFSET).asFloatBuffer();
		texCoordsBuf = Memory.chop(buf, TEXCOORDS0_OFFSET).asFloatBuffer();
	}

	public void setupVertexPointer() {
		vertexBuf.rewind();
		GL11.glVertexPointer(3, VERTEX_SIZE, vertexBuf);
	}

	public void setupLightVectorPointer() {
		normalBuf.rewind();
		GL11.glTexCoordPointer(3, VERTEX_SIZE, normalBuf);
	}

	public void setupTexCoordPointer() {
		texCoordsBuf.rewind();
		GL11.glTexCoordPointer(2, VERTEX_SIZE, texCoordsBuf);
	}

	public void getVertex(int v, Vector3f dest) {
		// Shifting by 3 multiplies by 8 floats per vertex, so vertex 2 starts at float 16, which
		// is byte 64.
		vertexBuf.position(v << VERTEX_SHIFT2);
		dest.load(vertexBuf);
	}

	public void setLightVector(int v, Vector3f src) {
		normalBuf.position(v << VERTEX_SHIFT2);
		// Store the light vector
		normalBuf.put(src.x);
		normalBuf.put(src.y);
		normalBuf.put(src.z);
	}

	/**
	 * @see xap.background.BackgroundGeometry#write(int, xap.background.BackgroundGeometry.Geometry)
	 */
	public void write(int vertexIndex, Geometry geometry) {
		vertexBuf.position(vertexIndex << VERTEX_SHIFT2);
		geometry.writeVertexData(vertexIndex, vertexBuf);
		texCoordsBuf.position(vertexIndex << VERTEX_SHIFT2);
		geometry.writeTexCoordData(vertexIndex, texCoordsBuf);
	}


}
