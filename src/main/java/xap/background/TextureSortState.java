/*
 * Render state that binds a texture on a given texture unit, selecting that unit first when
 * multitexture is available. States sort by texture ID, so draws that share a texture group
 * together.
 */
package xap.background;

import com.shavenpuppy.jglib.opengl.GL;
import com.shavenpuppy.jglib.opengl.GLRenderableObject;
import com.shavenpuppy.jglib.renderer.State;

import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GLContext;

/**
 * TextureSortState
 */
public final class TextureSortState implements State {

	private final GLRenderableObject texture;
	private final int unit;

	/**
	 * Constructor
	 */
	public TextureSortState(int unit, GLRenderableObject texture) {
		// Any unit above 0 requires multitexture support.
		assert unit <= 0 || GLContext.getCapabilities().GL_ARB_multitexture;
		this.unit = unit;
		this.texture = texture;
	}

	public void preRender() {
		if (GLContext.getCapabilities().GL_ARB_multitexture) {
			GL.glActiveTexture(GL13.GL_TEXTURE0+unit);
		}
		texture.render();
	}

	public void postRender() {
	}

	public int sortOrder() {
		return texture.getID();
	}
}
