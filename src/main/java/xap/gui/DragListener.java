package xap.gui;

/**
 * An interface for objects concerned with a drag operation
 */

public interface DragListener {

	/**
	 * Begin drag
	 * @param source the component that was picked.
	 * @param x the mouse pointer x coordinate
	 * @param y the mouse pointer y coordinate
	 * @param button
	 */
	boolean dragBegin(Component source, int x, int y, int button);
	
	/**
	 * End drag. The drag operation completed gracefully
	 * @param source the component that was picked
	 * @param button
	 * 
	 */
	boolean dragEnd(Component source, int button);
	
	/**
	 * Drag enter. Occurs when the mouse pointer moves over a component that supports the dropped item.
	 * @param source the component that was picked
	 * @param x the mouse pointer x coordinate
	 * @param y the mouse pointer y coordinate
	 * @param target The component on which the item will be dropped if the instigator 
	 * maintains drop permission
	 * @param button
	 */
	boolean dragEnter(Component source, int x, int y, Component target, int button);
	
	/**
	 * Drag leave. Occurs when the mouse pointer is no longer over the component. This may be
	 * generated from other events, i.e. drag across a component that does support the dropped
	 * item to a component that does.
	 * @param source the component that was picked
	 * @param x the mouse pointer x coordinate
	 * @param y the mouse pointer y coordinate
	 * @param target The component from which the instigator is leaving
	 * @param button
	 */
	boolean dragLeave(Component source, int x, int y, Component target, int button);
	
	/**
	 * Drag within. Occurs within the mouse pointer over the target component. We track this
	 * so the drop position may be displayed.
	 * @param source the component that was picked
	 * @param x the mouse pointer x coordinate
	 * @param y the mouse pointer y coordinate
	 * @param target The component in which the instigator was dropped
	 * @param button
	 */
	boolean dragWithin(Component source, int x, int y, Component target, int button);
	
	/**
	 * Drag drop. Occurs when the mouse pointer is released over the component
	 * @param source the component that was picked
	 * @param x the mouse pointer x coordinate
	 * @param y the mouse pointer y coordinate
	 * @param target The component in which the instigator was dropped
	 * @param button
	 */
	boolean dragDrop(Component source, int x, int y, Component target, int button);

}
