/*
 * Receives the editor and key code of each edit; Console acts on return.
 */
package xap.gui;

public interface EditorListener {
	
	public boolean editChanged(Editor editor, int key);

}
