/*
 * Draws a single splash frame during construction. It loads two classpath images as textures,
 * paints a grey band with lighter edge lines across an 800 by 600 space, centres the splash image
 * and places a logo strip near a corner. It then shows the frame with Display.update and destroys
 * both textures. A load failure comes out as the constructor's exception.
 */
package xap;

import com.shavenpuppy.jglib.opengl.GLTexture;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

/**
 * A grey splash screen.
 *
 */
public class SplashScreen {

	private static final String SPLASH_SCREEN_IMAGE = "classpath:splash.jgimage";
	private static final String LOGOS_IMAGE = "classpath:logos.jgimage";

	SplashScreen() throws Exception {
		// load the splash image
		GLTexture splashScreen = new GLTexture("splash", SPLASH_SCREEN_IMAGE, GL11.GL_TEXTURE_2D, GL11.GL_RGBA, GL11.GL_NEAREST, GL11.GL_LINEAR, false);
		splashScreen.create();
		
		GLTexture logos = new GLTexture("logos", LOGOS_IMAGE, GL11.GL_TEXTURE_2D, GL11.GL_RGB, GL11.GL_NEAREST, GL11.GL_LINEAR, false);
		logos.create();

		// Render it
		float grey = 47.0f / 255.0f;
		
		GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
		// Pushing here lets the centring translation be undone, so the logos are drawn in plain
		// screen coordinates.
		GL11.glPushMatrix();

		// Render a grey background!
		GL11.glColor3f(grey, grey, grey);
		// The band spans y 150 to 450, the middle half of the 600-unit height; the fill is 47/255
		// grey and the edge lines are twice that.
		GL11.glRecti(0, 150, 800, 450);

		// Render some coloured lines across the screen
		GL11.glColor3f(grey * 2, grey * 2, grey * 2);
		GL11.glBegin(GL11.GL_LINES);
		GL11.glVertex2i(0, 150);
		GL11.glVertex2i(800, 150);
		GL11.glVertex2i(0, 450);
		GL11.glVertex2i(800, 450);
		GL11.glEnd();

		// Move to the middle of the screen
		GL11.glTranslatef((800 - splashScreen.getWidth()) >> 1, (600 - splashScreen.getHeight()) >> 1, 0.0f);

		// Set up texturing parameters
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		// REPLACE makes the texels ignore the current grey colour, which would otherwise tint the
		// image.
		GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_REPLACE);

		// Render the texture
		splashScreen.render();

		// Draw the rectangle
		GL11.glBegin(GL11.GL_QUADS);
		GL11.glTexCoord2f(0.0f, 1.0f);
		GL11.glVertex2f(0.0f, 0.0f);
		GL11.glTexCoord2f(1.0f, 1.0f);
		GL11.glVertex2f(splashScreen.getWidth(), 0.0f);
		GL11.glTexCoord2f(1.0f, 0.0f);
		GL11.glVertex2f(splashScreen.getWidth(), splashScreen.getHeight());
		GL11.glTexCoord2f(0.0f, 0.0f);
		GL11.glVertex2f(0.0f, splashScreen.getHeight());
		GL11.glEnd();

		GL11.glPopMatrix();
		
		logos.render();
		// Blending is off for the logos, loaded as RGB with no alpha, so they are drawn opaque.
		GL11.glDisable(GL11.GL_BLEND);
		GL11.glBegin(GL11.GL_QUADS);
		GL11.glTexCoord2f(0.0f, 1.0f);
		GL11.glVertex2f(625, 10);
		GL11.glTexCoord2f(0.68359375f, 1.0f);
		GL11.glVertex2f(800, 10);
		GL11.glTexCoord2f(0.68359375f, 0.0f);
		GL11.glVertex2f(800, 10 + logos.getHeight());
		GL11.glTexCoord2f(0.0f, 0.0f);
		GL11.glVertex2f(625, 10 + logos.getHeight());
		GL11.glEnd();
		
		// Flip
		Display.update();

		// Not needed any more thanks
		splashScreen.destroy();
		logos.destroy();
	}
}
