/*
 * Declares sprite allocation keyed by a depth object, and a screen shake.
 */
package xap;

import com.shavenpuppy.jglib.sprites.Sprite;

public interface WorldDisplay {

	Sprite allocateSprite(Object depth);

	void shake(int amount, int duration);


}
