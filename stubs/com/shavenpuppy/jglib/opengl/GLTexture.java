/*
 * Stand-in for the maker's library (not to be had), written from this project's calls:
 * a 2D texture. No art files are shipped, so a texture loaded from the resources file is blank,
 * of the size given by its width and height attributes: faint white, so that text drawn over it
 * can be read, fading in from left to right, so that its parts differ. One made from an Image
 * holds that image's texels. GL is touched only on the first render().
 */
package com.shavenpuppy.jglib.opengl;

import com.shavenpuppy.jglib.Image;
import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.util.XMLUtil;

import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.w3c.dom.Element;

public class GLTexture extends GLRenderableObject {

	public static final long serialVersionUID = 1L;

	/** GL source formats of the Image types 0 (RGB), 1 (RGBA), 2 (luminance), 3 (luminance + alpha) */
	private static final int[] FORMATS = {GL11.GL_RGB, GL11.GL_RGBA, GL11.GL_LUMINANCE, GL11.GL_LUMINANCE_ALPHA};

	/** Texel size */
	protected int width, height;

	/** The source image, or null for a blank texture */
	protected transient Image image;

	private int dstFormat = GL11.GL_RGBA, minFilter = GL11.GL_LINEAR, magFilter = GL11.GL_LINEAR;

	/**
	 * Resource constructor: the size comes from the width and height attributes
	 */
	public GLTexture(String name) {
		super(name);
	}

	/**
	 * A texture from an image file. No image files are shipped, so this is a blank texture of no
	 * size: drawing it covers nothing.
	 */
	public GLTexture(String name, String imageURL, int target, int dstFormat, int minFilter, int magFilter, boolean mipmap) {
		this(name, (Image) null, target, dstFormat, minFilter, magFilter, mipmap);
	}

	/**
	 * A texture holding an image's texels (mipmaps are not made)
	 */
	public GLTexture(String name, Image image, int target, int dstFormat, int minFilter, int magFilter, boolean mipmap) {
		super(name);
		this.image = image;
		this.target = target;
		this.dstFormat = dstFormat;
		this.minFilter = minFilter;
		this.magFilter = magFilter;
		if (image != null) {
			width = image.getWidth();
			height = image.getHeight();
		}
	}

	public void load(Element element, Resource.Loader loader) throws Exception {
		super.load(element, loader);
		width = XMLUtil.getInt(element, "width");
		height = XMLUtil.getInt(element, "height");
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	protected void upload() {
		GL11.glTexParameteri(target, GL11.GL_TEXTURE_MIN_FILTER, minFilter);
		GL11.glTexParameteri(target, GL11.GL_TEXTURE_MAG_FILTER, magFilter);
		if (width == 0 || height == 0) {
			return;
		}
		GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
		GL11.glTexImage2D(target, 0, dstFormat, width, height, 0, getSourceFormat(), GL11.GL_UNSIGNED_BYTE, getTexels());
	}

	/**
	 * @return the GL format of the texels that getTexels() returns
	 */
	protected int getSourceFormat() {
		return image == null ? GL11.GL_RGBA : FORMATS[image.getType()];
	}

	/**
	 * @return the texels to upload, in a direct buffer
	 */
	protected ByteBuffer getTexels() {
		if (image == null) {
			ByteBuffer white = BufferUtils.createByteBuffer(width * height * 4);
			for (int i = 0; i < width * height; i ++) {
				white.put((byte) 0xFF).put((byte) 0xFF).put((byte) 0xFF).put((byte) (0x20 + 0x60 * (i % width) / width));
			}
			white.flip();
			return white;
		}
		ByteBuffer data = image.getData().duplicate();
		data.clear();
		ByteBuffer ret = BufferUtils.createByteBuffer(data.remaining());
		ret.put(data).flip();
		return ret;
	}
}
