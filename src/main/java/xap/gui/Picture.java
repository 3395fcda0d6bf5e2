package xap.gui;

import com.shavenpuppy.jglib.opengl.GLTexture;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.Color;

/**
 * Draws its texture stretched over the component's full size, tinted by the foreground colour.
 */
public class Picture extends Component {

	private GLTexture texture;

	/**
	 * Constructor for Picture
	 */
	public Picture() {
		super();
		setCanFocus(false);
	}

	/**
	 * Constructor for Picture.
	 * @param texture
	 */
	public Picture(GLTexture texture) {
		super();
		setCanFocus(false);
		this.texture = texture;
	}

	/**
	 * Gets the texture
	 * @return GLTexture
	 */
	public GLTexture getTexture() {
		return texture;
	}

	/**
	 * @see xap.gui.Component#renderSelf()
	 */
	protected void renderSelf() {
		if (texture != null) {
			GL11.glEnable(GL11.GL_TEXTURE_2D);
			texture.render();
		}

		Color c = getForegroundColor();
		if (c != null) {
			setGLColor(c);
		} else {
			// With no foreground colour, opaque white is used, which under MODULATE leaves texels
			// unchanged.
			setGLColor(255, 255, 255, 255);
		}
		// MODULATE multiplies texels by the current colour, which is how the foreground colour
		// tints the picture.
		GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
		GL11.glBegin(GL11.GL_QUADS);
		{
			// Maps the whole texture, with t = 1 at vertex y = 0 and t = 0 at the full height.
			GL11.glTexCoord2f(0.0f, 1.0f);
			GL11.glVertex2i(0, 0);

			GL11.glTexCoord2f(1.0f, 1.0f);
			GL11.glVertex2i(size.getWidth(), 0);

			GL11.glTexCoord2f(1.0f, 0.0f);
			GL11.glVertex2i(size.getWidth(), size.getHeight());

			GL11.glTexCoord2f(0.0f, 0.0f);
			GL11.glVertex2i(0, size.getHeight());
		}
		GL11.glEnd();

		if (texture != null) {
			GL11.glDisable(GL11.GL_TEXTURE_2D);
		}
	}

	/**
	 * Sets the texture
	 * @param newTexture GLTexture
	 * @return Picture this, for chaining
	 */
	public Picture setTexture(GLTexture newTexture) {
		if (texture != newTexture) {
			texture = newTexture;
			// Only a different texture marks the component changed.
			setChanged(true);
		}
		return this;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return new StringBuffer("Picture ")
			.append(texture)
			.toString()
		;
	}

	/**
	 * @see xap.gui.Component#doLayout()
	 */
	public void doLayout() {
		if (texture != null) {
			// Set size to natural size - if you don't want this, override
			setSize(texture.getWidth(), texture.getHeight());
		}
	}

}
