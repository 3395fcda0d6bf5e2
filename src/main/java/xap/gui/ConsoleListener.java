package xap.gui;

/**
 * Receives each command typed into a Console, already split into tokens.
 */
public interface ConsoleListener {
	
	/**
	 * A command was entered
	 */
	void commandEntered(String[] commandLine);
}
