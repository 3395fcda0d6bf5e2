/*
 * Collects a player name for a Score in a small window with a label, a text field and an OK
 * button. The inner handler finishes when OK is selected or Return is typed in the field.
 * Finishing trims the text, keeps it in a static field and stores it on the score before closing.
 * Because that static value pre-fills the field, each later window opens with the last name
 * entered.
 */
package xap.menu;

import org.lwjgl.input.Keyboard;

import xap.Score;
import xap.gui.CommandButton;
import xap.gui.CommandButtonListener;
import xap.gui.Component;
import xap.gui.KeyboardListener;
import xap.gui.Label;
import xap.gui.TextField;
import xap.gui.Window;

/**
 * A window to enter a name
 */
public class EnterNameWindow extends Window {

	private final Score score;
	/**
	 * Shared by every instance and starts empty, so the first window opens with a blank field.
	 */
	private static String lastName = "";

	private Label instructionLabel;
	private TextField nameTextField;
	private CommandButton okButton;

	/**
	 * Event handler
	 */
	private class EventHandler implements CommandButtonListener, KeyboardListener {

		public boolean selected(CommandButton cb) {
			done();
			return false;
		}

		public boolean keyDown(Component src, int key) {
			return false;
		}

		public boolean keyTyped(Component src, int key) {
			// Only Return finishes entry; every other key is left alone.
			if (key == Keyboard.KEY_RETURN)
				done();
			return false;
		}

		public boolean keyUp(Component src, int key) {
			return false;
		}

		void done() {
			lastName = nameTextField.getText().trim();
			score.setName(lastName);
			close();
		}
	}

	private final EventHandler eventHandler = new EventHandler();
	
	public EnterNameWindow(Score score) throws Exception {
		super("Enter Your Name");
		this.score = score;
		createGUI();
		initEvents();
	}

	private void createGUI() throws Exception {
		instructionLabel = new Label("Enter your name:");
		nameTextField = new TextField(32);
		nameTextField.setText(lastName);
		okButton = new CommandButton("OK");

		addChild(instructionLabel);
		addChild(nameTextField);
		addChild(okButton);
		
		setSize(350, 150);
		setBorder(5,5,5,5);
		centre();
		
		// X 125 centres the 100-wide button in the 350-wide window: (350 - 100) / 2.
		okButton.pack().setWidth(100).setX(125);
		// The field is centred the same way ((350 - 300) / 2 = 25) and placed 20 beyond the
		// button's height. The label then goes 10 beyond the field, giving the rows in increasing
		// y order: button, field, label.
		nameTextField.pack().setWidth(300).setLocation(25, okButton.getHeight()+20);
		instructionLabel.pack().setWidth(350).setLocation(0, nameTextField.getY()+nameTextField.getHeight()+10);
		instructionLabel.setAlignment(1);
	}
	
	private void initEvents() {
		okButton.addCommandButtonListener(eventHandler);
		nameTextField.addKeyboardListener(eventHandler);
	}
}
