/*
 * Stand-in for the maker's library (not to be had), written from this project's calls:
 * a font for GL text. create() sets the glyphs of the java.awt font named by the font, style
 * and size attributes into an image (white, coverage in alpha) and measures them with
 * java.awt's FontMetrics, all without a display; the image goes into a GL texture on the
 * first bind(). A font name that is not installed gets Java's fallback font.
 */
package com.shavenpuppy.jglib.opengl;

import com.shavenpuppy.jglib.Font;
import com.shavenpuppy.jglib.Glyph;
import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.util.XMLUtil;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;
import org.w3c.dom.Element;

public class GLFont extends Resource {

	public static final long serialVersionUID = 1L;

	/** Width of the glyph image */
	private static final int IMAGE_WIDTH = 512;

	/** The java.awt font name, style (plain, bold, italic or bolditalic) and point size */
	private String fontName, style;
	private int size;

	private transient Font font;

	/** Glyph image size and texels (luminance, alpha), until uploaded */
	private transient int imageWidth, imageHeight;
	private transient ByteBuffer texels;

	/** GL texture name, or 0 */
	private transient int texture;

	public GLFont(String name) {
		super(name);
	}

	public void load(Element element, Resource.Loader loader) throws Exception {
		super.load(element, loader);
		fontName = XMLUtil.getString(element, "font");
		style = XMLUtil.getString(element, "style", "plain").toLowerCase();
		size = XMLUtil.getInt(element, "size");
	}

	protected void doCreate() throws Exception {
		super.doCreate();
		java.awt.Font awtFont = new java.awt.Font(fontName, (style.contains("bold") ? java.awt.Font.BOLD : 0) | (style.contains("italic") ? java.awt.Font.ITALIC : 0), size);
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		FontMetrics fm = g.getFontMetrics(awtFont);
		g.dispose();
		int ascent = fm.getAscent(), descent = fm.getDescent(), cell = ascent + descent;

		// Lay the cells out in rows: characters 32-126 and 160-255
		Glyph[] glyphs = new Glyph[256];
		int x = 0, y = 0;
		for (char c = 32; c < 256; c ++) {
			if (c == 127) {
				c = 160;
			}
			int w = fm.charWidth(c);
			if (x + w > IMAGE_WIDTH) {
				x = 0;
				y += cell + 1;
			}
			glyphs[c] = new Glyph(w, x, y);
			x += w + 1;
		}
		font = new Font(ascent, descent, fm.getHeight(), glyphs);

		imageWidth = IMAGE_WIDTH;
		imageHeight = y + cell;
		BufferedImage image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
		g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(awtFont);
		g.setColor(java.awt.Color.WHITE);
		for (char c = 32; c < 256; c ++) {
			if (glyphs[c] != null) {
				g.drawString(String.valueOf(c), glyphs[c].getX(), glyphs[c].getY() + ascent);
			}
		}
		g.dispose();
		int[] argb = image.getRGB(0, 0, imageWidth, imageHeight, null, 0, imageWidth);
		texels = BufferUtils.createByteBuffer(argb.length * 2);
		for (int p : argb) {
			texels.put((byte) 0xFF).put((byte) (p >>> 24));
		}
		texels.flip();
	}

	protected void doDestroy() {
		if (texture != 0 && Display.isCreated()) {
			GL11.glDeleteTextures(texture);
		}
		texture = 0;
		font = null;
		texels = null;
		super.doDestroy();
	}

	/**
	 * @return the glyph metrics
	 */
	public Font getFont() {
		return font;
	}

	public int getAscent() {
		return font.getAscent();
	}

	public int getDescent() {
		return font.getDescent();
	}

	/**
	 * @return the distance between baselines
	 */
	public int getHeight() {
		return font.getHeight();
	}

	int getImageWidth() {
		return imageWidth;
	}

	int getImageHeight() {
		return imageHeight;
	}

	/**
	 * Bind the glyph texture, uploading it on the first call
	 */
	void bind() {
		if (texture == 0) {
			texture = GL11.glGenTextures();
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
			GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
			GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_LUMINANCE_ALPHA, imageWidth, imageHeight, 0, GL11.GL_LUMINANCE_ALPHA, GL11.GL_UNSIGNED_BYTE, texels);
		} else {
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
		}
	}
}
