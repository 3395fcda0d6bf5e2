package xap.background;

import com.shavenpuppy.jglib.Memory;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.Color;
import org.lwjgl.util.vector.Vector3f;

/**
 * PlainGeometry
 */
public class PlainGeometry extends BackgroundGeometry {

	// Where the texture coordinates go in the vertex data
	private static final int TEXCOORDS0_OFFSET 	= 3 * 4;		// Offset of the first/diffuse texture coordinates in the vertex
	/**
	 * Offset of the texture coordinates in floats rather than bytes: 12 bytes is 3 floats.
	 */
	private static final int TEXCOORDS0_OFFSET2 	= TEXCOORDS0_OFFSET >> 2;
	/**
	 * Colour bytes follow xyz (12 bytes) and uv (8 bytes), so they start at byte 20 of each
	 * vertex.
	 */
	private static final int COLOR_OFFSET 			= (TEXCOORDS0_OFFSET + 2 * 4) >> 0;

	/**
	 * Contains all the geometry, interleaved, one vertex per 32 bytes:
	 * <blockquote><pre>
	 *   0  vertex.x
	 *   4  vertex.y
	 *   8  vertex.z
	 *  12  texcoordset0.u
	 *  16  texcoordset0.v
	 *  20  color.r
	 *  21  color.g
	 *  22  color.b
	 * </pre></blockquote>
	 */
	public static final int VERTEX_SIZE = 32;	// 8 floats per vertex = 32 bytes
	/**
	 * log2 of VERTEX_SIZE: v << 5 is the byte offset of vertex v, e.g. vertex 3 starts at byte 96.
	 */
	private static final int VERTEX_SHIFT = 5;
	/**
	 * log2 of floats per vertex: v << 3 is the float index of vertex v, e.g. vertex 3 starts at
	 * float 24.
	 */
	private static final int VERTEX_SHIFT2 = 3;	// 8 floats per vertex

	// Buffers are overlapping.
	private final FloatBuffer vertexBuf, texCoordsBuf;
	private final ByteBuffer colorBuf;

	/**
	 * All three views share buf's memory, each based at its field's offset in the first vertex, so
	 * the same VERTEX_SIZE stride steps every view one vertex at a time.
	 */
	public PlainGeometry(ByteBuffer buf) {
		vertexBuf = buf.asFloatBuffer();
		texCoordsBuf = Memory.chop(buf, TEXCOORDS0_OFFSET).asFloatBuffer();
		colorBuf = Memory.chop(buf, COLOR_OFFSET);
	}

	public void setupVertexPointer() {
		// Other methods move the position; GL takes the array from the buffer's current position,
		// so rewind to start at vertex 0.
		vertexBuf.rewind();
		GL11.glVertexPointer(3, VERTEX_SIZE, vertexBuf);
	}

	public void setupTexCoordPointer() {
		texCoordsBuf.rewind();
		GL11.glTexCoordPointer(2, VERTEX_SIZE, texCoordsBuf);
	}

	public void setupColorPointer() {
		colorBuf.rewind();
		// Three unsigned bytes per vertex; alpha is not stored.
		GL11.glColorPointer(3, true, VERTEX_SIZE, colorBuf);
	}

	public void getVertex(int v, Vector3f dest) {
		// load reads x, y and z from this position.
		vertexBuf.position(v << VERTEX_SHIFT2);
		dest.load(vertexBuf);
	}

	public void setColor(int v, Color src) {
		// Byte offset within the colour view; writeRGB puts r, g and b there.
		colorBuf.position(v << VERTEX_SHIFT);
		src.writeRGB(colorBuf);
	}

	/**
	 * Writes position and texture coordinates only; colour is filled separately by setColor.
	 */
	public void write(int vertexIndex, Geometry geometry) {
		vertexBuf.position(vertexIndex << VERTEX_SHIFT2);
		geometry.writeVertexData(vertexIndex, vertexBuf);
		texCoordsBuf.position(vertexIndex << VERTEX_SHIFT2);
		geometry.writeTexCoordData(vertexIndex, texCoordsBuf);
	}
}
