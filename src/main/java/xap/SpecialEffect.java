/*
 * Declares a moving object with tick, visibility, removal and reset operations.
 */
package xap;

public interface SpecialEffect extends Moving {

	public void tick();

	public boolean isVisible();

	public void remove();

	public void reset();

}
