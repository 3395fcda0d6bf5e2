/*
 * Abstract vertex store: subclasses write a vertex's position and texture data through a Geometry
 * callback and read positions back.
 */
package xap.background;

import java.nio.FloatBuffer;

import org.lwjgl.util.vector.Vector3f;

public abstract class BackgroundGeometry {

	public interface Geometry {
		void writeVertexData(int index, FloatBuffer buf);
		void writeTexCoordData(int index, FloatBuffer buf);
	}

	public abstract void write(int vertexIndex, Geometry g);

	public abstract void getVertex(int vertexIndex, Vector3f dest);

}
