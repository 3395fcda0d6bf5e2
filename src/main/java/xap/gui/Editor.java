/*
 * Text-holding component that reports edits to registered EditorListeners and exposes its text.
 */
package xap.gui;

public interface Editor {

	void addEditorListener(EditorListener listener);
	
	void removeEditorListener(EditorListener listener);

	String getText();
}
