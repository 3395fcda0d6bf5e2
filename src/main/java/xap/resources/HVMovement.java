/*
 * Contract for a movement controller that advances by one step per tick.
 */
package xap.resources;

public interface HVMovement {
	
	public void tick();
	
}
