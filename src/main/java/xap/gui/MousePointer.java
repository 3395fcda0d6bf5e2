/*
 * Draws a mouse cursor as one textured quad, placed so that the image's hotspot sits at the
 * current FluxMouse position. The resource holds a private Animated delegate that carries either a
 * fixed image or an Animation. Each render call lets the animation, if any, step the delegate's
 * tick and sequence, then draws the delegate's current image. Of the delegate's Animated methods,
 * only the tick, sequence, image and offset ones keep state; the rest do nothing or return 0 or
 * null.
 */
package xap.gui;

import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.opengl.GLRenderable;
import com.shavenpuppy.jglib.sprites.Animated;
import com.shavenpuppy.jglib.sprites.Animation;
import com.shavenpuppy.jglib.sprites.SpriteImage;
import com.shavenpuppy.jglib.vector.Vector3i;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.Color;
import org.lwjgl.util.ReadableColor;
import org.lwjgl.util.WritableColor;

import xap.FluxMouse;
import xap.Game;

/**
 * Sole GLRenderable entry point is render(), which forwards to the delegate.
 */
public class MousePointer extends Resource implements GLRenderable {

	/**
	 * Animated target the Animation writes its tick, sequence and image into; it also does the
	 * drawing.
	 */
	private class AnimationDelegate implements Animated {
		int tick;
		int sequence;
		SpriteImage image;
		Animation animation;

		int ox, oy;

		public void adjustAngle(int deltaThetaDegrees) { }
		public void deactivate() { }
		public void eventReceived(int event) { }
		public int getAlpha() { return 0; }
		public Color getColor(int index, Color dest) { return null; }
		public int getEvent() { return 0; }
		public SpriteImage getImage() { return image; }
		public WritableColor getColor(int index, WritableColor dest) { return null; }
		public Vector3i getLocation(Vector3i dest) { return null; }
		public Vector3i getOffset(Vector3i dest) { return null; }
		public int getSequence() { return sequence; }
		public int getTick() { return tick; }
		public boolean isVisible() { return true; }
		public void moveLocation(int dx, int dy, int dthetaDegrees) { }
		public void moveOffset(int dx, int dy, int dz) { ox += dx; oy += dy; }
		public void setAlpha(int newAlpha) { }
		public void setAngle(int angleDegrees) { }
		public void setColor(int index, int a, int r, int g, int b) { }
		public void setColor(int index, ReadableColor c) { }
		public void setColors(int a, int r, int g, int b) { }
		public void setColors(ReadableColor c) { }
		public void setEvent(int newEvent) { }
		public void setImage(SpriteImage newImage) { this.image = newImage; }
		public void setLocation(int x, int y, int thetaDegrees) { }
		public void setOffset(int x, int y, int thetaDegrees) { ox=x;oy=y; }
		public void setSequence(int newSequence) { this.sequence = newSequence; }
		public void setTick(int newTick) { this.tick = newTick; }
		public void setVisible(boolean newVisible) { }
		public void render() {
			if (animation != null) {
				// Speed follows the game option: the animation is advanced by getTicksPerFrame
				// ticks per rendered frame.
				animation.animate(this, Game.getOptions().getTicksPerFrame());
			}
			// The matching pop sits in finally, so the translation cannot leak into later drawing
			// if a GL call throws.
			GL11.glPushMatrix();
			try {
				// Offsets by the hotspot, e.g. mouse (100, 50) with hotspot (3, 4) puts the quad's
				// corner at (97, 46).
				GL11.glTranslatef(FluxMouse.getX() - image.getHotspotX(), FluxMouse.getY() - image.getHotspotY(), 0.0f);
				GL11.glEnable(GL11.GL_TEXTURE_2D);
				GL11.glEnable(GL11.GL_BLEND);
				GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
				// REPLACE takes the texel colour and ignores the current GL colour.
				GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_REPLACE);
				image.getTexture().render();
				GL11.glBegin(GL11.GL_QUADS);
					// The corner at y 0 samples Ty1 and the top corners sample Ty0, so the image
					// is mapped flipped vertically relative to vertex order.
					GL11.glTexCoord2f(image.getTx0(), image.getTy1()); GL11.glVertex2i(0, 0);
					GL11.glTexCoord2f(image.getTx1(), image.getTy1()); GL11.glVertex2i(image.getWidth(), 0);
					GL11.glTexCoord2f(image.getTx1(), image.getTy0()); GL11.glVertex2i(image.getWidth(), image.getHeight());
					GL11.glTexCoord2f(image.getTx0(), image.getTy0()); GL11.glVertex2i(0, image.getHeight());
				GL11.glEnd();
				// Texturing and blending are switched back off so that later drawing is
				// unaffected.
				GL11.glDisable(GL11.GL_TEXTURE_2D);
				GL11.glDisable(GL11.GL_BLEND);
			} finally {
				GL11.glPopMatrix();
			}
		}
	}

	private final AnimationDelegate animationDelegate = new AnimationDelegate();

	/**
	 * Fixed cursor: with no animation, the image never changes.
	 */
	public MousePointer(SpriteImage image) {
		this.animationDelegate.image = image;
	}

	/**
	 * The image starts null here and is set only through the delegate's setImage.
	 */
	public MousePointer(Animation anim) {
		this.animationDelegate.animation = anim;
	}

	public void render() {
		this.animationDelegate.render();
	}
}
