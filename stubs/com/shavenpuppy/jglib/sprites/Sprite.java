// Stands in for the maker's library (com.shavenpuppy.jglib); written from this project's calls only.
package com.shavenpuppy.jglib.sprites;

import com.shavenpuppy.jglib.util.FPMath;

/**
 * A sprite, handed out by a {@link StaticSpriteEngine}: a position, an image or an animation
 * that chooses the image, and how to draw it. Active sprites are animated and drawn; visible
 * ones are drawn.
 */
public class Sprite implements Animated {

	private final StaticSpriteEngine engine;
	/** Slot in the engine's pool */
	final int index;

	boolean allocated;
	Object owner;

	int x, y, z;
	boolean active, visible, flash;
	int layer, scale;
	int red, green, blue, alpha;
	SpriteImage image;
	Animation animation;
	private int sequence, tick, event;

	Sprite(StaticSpriteEngine engine, int index) {
		this.engine = engine;
		this.index = index;
	}

	/**
	 * Back to the state of a freshly allocated sprite
	 */
	void reset(Object newOwner) {
		owner = newOwner;
		x = y = z = 0;
		active = visible = true;
		flash = false;
		layer = 0;
		scale = FPMath.ONE;
		red = green = blue = alpha = 255;
		image = null;
		animation = null;
		sequence = tick = event = 0;
	}

	public void deallocate() {
		engine.deallocate(this);
	}

	public void setLocation(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZ() {
		return z;
	}

	/**
	 * Starts the animation from its first command; null stops animating and keeps the current image.
	 */
	public void setAnimation(Animation animation) {
		this.animation = animation;
		if (animation != null) {
			rewind();
		}
	}

	/**
	 * Restarts the current animation
	 */
	public void rewind() {
		sequence = 0;
		tick = 0;
	}

	public void setImage(SpriteImage image) {
		this.image = image;
	}

	public int getEvent() {
		return event;
	}

	public void setEvent(int event) {
		this.event = event;
	}

	public int getSequence() {
		return sequence;
	}

	/**
	 * Jumps to a command of the animation
	 */
	public void setSequence(int sequence) {
		this.sequence = sequence;
		this.tick = 0;
	}

	public int getTick() {
		return tick;
	}

	public void setTick(int tick) {
		this.tick = tick;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setLayer(int layer) {
		this.layer = layer;
	}

	/**
	 * @param scale 16.16 fixed point
	 */
	public void setScale(int scale) {
		this.scale = scale;
	}

	/**
	 * @param alpha 0..255; more is opaque (the guardians' fade-ins end a tick past 255)
	 */
	public void setAlpha(int alpha) {
		this.alpha = Math.min(alpha, 255);
	}

	public void setColors(int red, int green, int blue, int alpha) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
	}

	/**
	 * A flashing sprite is drawn white
	 */
	public void setFlash(boolean flash) {
		this.flash = flash;
	}
}
