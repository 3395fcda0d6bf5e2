// Stands in for the maker's library (com.shavenpuppy.jglib); written from this project's calls only.
package com.shavenpuppy.jglib.sprites;

/**
 * Something an {@link Animation} drives. All progress through an animation is kept here, so
 * one animation can drive many targets: the sequence is the index of the current command and the
 * tick the time spent in the current frame.
 */
public interface Animated {
	int getSequence();
	void setSequence(int sequence);
	int getTick();
	void setTick(int tick);
	void setImage(SpriteImage image);
	void setEvent(int event);
}
