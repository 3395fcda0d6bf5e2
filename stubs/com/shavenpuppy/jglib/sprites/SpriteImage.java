// Stands in for the maker's library (com.shavenpuppy.jglib); written from this project's calls only.
package com.shavenpuppy.jglib.sprites;

import org.w3c.dom.Element;

import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.opengl.GLTexture;
import com.shavenpuppy.jglib.util.XMLUtil;

/**
 * A rectangle of a texture with a hotspot. XML: <code>width height</code>, and optionally
 * <code>texture</code> (a texture's name), <code>x y</code> (its corner in the texture) and
 * <code>hotspotx hotspoty</code>, all in pixels, defaulting to 0.
 */
public class SpriteImage extends Resource {

	public static final long serialVersionUID = 1L;

	private String textureName;
	private int x, y, width, height, hotspotX, hotspotY;
	private transient GLTexture texture;
	private transient float tx0, ty0, tx1 = 1.0f, ty1 = 1.0f;
	/** For the whole-texture constructor: size is taken from the texture when first needed */
	private transient boolean wholeTexture;

	public SpriteImage(String name) {
		super(name);
	}

	/**
	 * An image of a whole texture. The style is not used by the stand-in.
	 */
	public SpriteImage(String textureName, String styleName, int hotspotX, int hotspotY) {
		this.textureName = textureName;
		this.hotspotX = hotspotX;
		this.hotspotY = hotspotY;
		this.wholeTexture = true;
	}

	public void load(Element element, Loader loader) throws Exception {
		super.load(element, loader);
		textureName = XMLUtil.getString(element, "texture", null);
		x = XMLUtil.getInt(element, "x", 0);
		y = XMLUtil.getInt(element, "y", 0);
		width = XMLUtil.getInt(element, "width");
		height = XMLUtil.getInt(element, "height");
		hotspotX = XMLUtil.getInt(element, "hotspotx", 0);
		hotspotY = XMLUtil.getInt(element, "hotspoty", 0);
	}

	protected void doCreate() throws Exception {
		super.doCreate();
		if (textureName != null) {
			texture = Resources.get(textureName);
			if (wholeTexture) {
				width = texture.getWidth();
				height = texture.getHeight();
			} else if (texture.getWidth() > 0 && texture.getHeight() > 0) {
				tx0 = (float) x / texture.getWidth();
				ty0 = (float) y / texture.getHeight();
				tx1 = (float) (x + width) / texture.getWidth();
				ty1 = (float) (y + height) / texture.getHeight();
			}
		}
	}

	protected void doDestroy() {
		texture = null;
		super.doDestroy();
	}

	/**
	 * Images made in code are never created by their callers, so they create themselves when first used.
	 */
	private void ensureCreated() {
		if (!isCreated()) {
			try {
				create();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	public int getWidth() {
		ensureCreated();
		return width;
	}

	public int getHeight() {
		ensureCreated();
		return height;
	}

	public int getHotspotX() {
		return hotspotX;
	}

	public int getHotspotY() {
		return hotspotY;
	}

	public GLTexture getTexture() {
		ensureCreated();
		return texture;
	}

	public float getTx0() {
		return tx0;
	}

	public float getTy0() {
		return ty0;
	}

	public float getTx1() {
		return tx1;
	}

	public float getTy1() {
		return ty1;
	}
}
