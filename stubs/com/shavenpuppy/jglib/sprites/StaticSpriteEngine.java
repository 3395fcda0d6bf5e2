// Stands in for the maker's library (com.shavenpuppy.jglib); written from this project's calls only.
package com.shavenpuppy.jglib.sprites;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.lwjgl.opengl.GL11;

import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.util.FPMath;

/**
 * A fixed pool of sprites. Each tick animates the active sprites; render draws the active,
 * visible ones that have an image as plain quads of the image's size (scaled, placed by the
 * hotspot) in the sprite's colour, lowest layer first.
 */
public class StaticSpriteEngine extends Resource {

	public static final long serialVersionUID = 1L;

	private static final Comparator<Sprite> BY_LAYER = new Comparator<Sprite>() {
		public int compare(Sprite a, Sprite b) {
			return Integer.compare(a.layer, b.layer);
		}
	};

	private final int maxSprites;
	private int tickRate;
	private transient Sprite[] sprites;
	/** Indices of free sprites; the top is at numFree - 1 */
	private transient int[] free;
	private transient int numFree;
	private transient ArrayList<Sprite> drawList;

	/**
	 * @param flag not used by the stand-in
	 * @param maxSprites size of the pool
	 * @param tickRate ticks each tick() advances the animations by
	 */
	public StaticSpriteEngine(boolean flag, int maxSprites, int tickRate) {
		this.maxSprites = maxSprites;
		this.tickRate = tickRate;
	}

	protected void doCreate() throws Exception {
		super.doCreate();
		sprites = new Sprite[maxSprites];
		free = new int[maxSprites];
		for (int i = 0; i < maxSprites; i ++) {
			sprites[i] = new Sprite(this, i);
			free[i] = maxSprites - 1 - i;
		}
		numFree = maxSprites;
		drawList = new ArrayList<Sprite>(maxSprites);
	}

	protected void doDestroy() {
		sprites = null;
		free = null;
		drawList = null;
		super.doDestroy();
	}

	/**
	 * @return a sprite in its initial state, or null if the pool is used up
	 */
	public Sprite allocate(Object owner) {
		if (numFree == 0) {
			return null;
		}
		Sprite s = sprites[free[-- numFree]];
		s.allocated = true;
		s.reset(owner);
		return s;
	}

	void deallocate(Sprite s) {
		if (!s.allocated) {
			return;
		}
		s.allocated = false;
		s.owner = null;
		free[numFree ++] = s.index;
	}

	/**
	 * Deallocates every sprite
	 */
	public void clear() {
		for (Sprite s : sprites) {
			s.deallocate();
		}
	}

	public void setTickRate(int tickRate) {
		this.tickRate = tickRate;
	}

	public void tick() {
		for (Sprite s : sprites) {
			if (s.allocated && s.active && s.animation != null) {
				s.animation.animate(s, tickRate);
			}
		}
	}

	public void render() {
		drawList.clear();
		for (Sprite s : sprites) {
			if (s.allocated && s.active && s.visible && s.image != null) {
				drawList.add(s);
			}
		}
		Collections.sort(drawList, BY_LAYER);
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		GL11.glBegin(GL11.GL_QUADS);
		for (Sprite s : drawList) {
			if (s.flash) {
				GL11.glColor4ub((byte) 255, (byte) 255, (byte) 255, (byte) s.alpha);
			} else {
				GL11.glColor4ub((byte) s.red, (byte) s.green, (byte) s.blue, (byte) s.alpha);
			}
			int x0 = s.x - FPMath.mul(s.image.getHotspotX(), s.scale);
			int y0 = s.y - FPMath.mul(s.image.getHotspotY(), s.scale);
			int x1 = x0 + FPMath.mul(s.image.getWidth(), s.scale);
			int y1 = y0 + FPMath.mul(s.image.getHeight(), s.scale);
			GL11.glVertex2i(x0, y0);
			GL11.glVertex2i(x1, y0);
			GL11.glVertex2i(x1, y1);
			GL11.glVertex2i(x0, y1);
		}
		GL11.glEnd();
		GL11.glDisable(GL11.GL_BLEND);
	}
}
