package xap.gui;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class implements a group of mutually exclusive radio buttons
 */
public class ButtonGroup {

    /** All radio buttons in this group */
    private final ArrayList radioButtons = new ArrayList();

    /**
     * Construct
     */
    public ButtonGroup() {
    }

    /**
     * Add a radio button to the group
     * @param button the button to add to the group
     */
    public void add(RadioButton button) {
        radioButtons.add(button);
    }

    /**
     * Set the checked state of a radio button
     * @param checked the radio button that is checked
     */
    void setChecked(RadioButton checked) {
        // Unchecks every other member of the group. The given button itself is skipped, so its own
        // checked state is left to the caller.
        for (Iterator i = radioButtons.iterator(); i.hasNext(); ) {
            RadioButton button = (RadioButton) i.next();
            if (button != checked) {
                button.setChecked(false);
            }
        }
    }

}
