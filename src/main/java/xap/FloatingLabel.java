/*
 * Declares a floating text effect set up with a font, a colour sequence and its text.
 */
package xap;

import com.shavenpuppy.jglib.opengl.GLFont;
import com.shavenpuppy.jglib.resources.ColorSequenceResource;

/**
 * A floating text label effect.
 */
public interface FloatingLabel extends SpecialEffect {

	void init(GLFont font, ColorSequenceResource colorSequence, String text);

}
