package xap.menu;

import com.shavenpuppy.jglib.util.FPMath;

import java.util.ArrayList;

import xap.Bindings;
import xap.Game;
import xap.gui.CheckBox;
import xap.gui.CommandButton;
import xap.gui.CommandButtonListener;
import xap.gui.Interface;
import xap.gui.Label;
import xap.gui.OKCancelListener;
import xap.gui.OKCancelPanel;
import xap.gui.Slider;
import xap.gui.Window;

/**
 * Lists the key bindings and lets the player rebind them and tune the ship. Click a binding, then
 * press the key or button for it. OK saves bindings.dat; Cancel reloads it.
 */
public class ControlsDialog extends Window implements Bindings.Editor {

	/** The bindings, in the order toEditor gave them, and their buttons */
	private final ArrayList bindings = new ArrayList();
	private final ArrayList bindingButtons = new ArrayList();

	/** The binding waiting for a key or button, if any */
	private Bindings.Binding waiting;

	/** Acceleration and deceleration: slider value = hundredths of a unit */
	private final Slider accelerationSlider = new Slider(Slider.HORIZONTAL, false), decelerationSlider = new Slider(Slider.HORIZONTAL, false);

	private final CheckBox autoShieldCheckBox = new CheckBox("Automatic shield"), autoSmartBombCheckBox = new CheckBox("Automatic smartbomb"),
		fixedEyeCheckBox = new CheckBox("Keep the ship in the middle of the screen");

	private final OKCancelPanel okCancelPanel = new OKCancelPanel();

	/**
	 * C'tor: opens the dialog
	 */
	public ControlsDialog() throws Exception {
		super("Controls");
		accelerationSlider.setMinValue(1);
		accelerationSlider.setMaxValue(100);
		decelerationSlider.setMinValue(1);
		decelerationSlider.setMaxValue(100);
		Bindings.toEditor(this);

		addChild(okCancelPanel);
		okCancelPanel.setLocation(0, 0).pack();
		int y = okCancelPanel.getHeight() + 24;
		CheckBox[] checks = {fixedEyeCheckBox, autoSmartBombCheckBox, autoShieldCheckBox};
		for (int i = 0; i < checks.length; i ++) {
			addChild(checks[i]);
			checks[i].setLocation(0, y).layout().pack().setWidth(400);
			y += checks[i].getHeight() + 2;
		}
		y = addSlider(decelerationSlider, "Deceleration", y + 10);
		y = addSlider(accelerationSlider, "Acceleration", y);

		// Bindings were given last first, so they stack upwards in order
		CommandButtonListener rebind = new CommandButtonListener() {
			public boolean selected(CommandButton cb) {
				int i = bindingButtons.indexOf(cb);
				waiting = (Bindings.Binding) bindings.get(i);
				cb.setText("Press a key or button...");
				// Nothing else hears the input until the binding is made
				Interface.setIgnoreInput(true);
				return false;
			}
		};
		y += 10;
		for (int i = 0; i < bindings.size(); i ++) {
			Bindings.Binding b = (Bindings.Binding) bindings.get(i);
			Label name = new Label(b.getName());
			CommandButton button = new CommandButton(b.toString());
			addChild(name);
			addChild(button);
			button.pack().setWidth(220).setLocation(180, y);
			name.pack().setLocation(0, y);
			button.addCommandButtonListener(rebind);
			bindingButtons.add(button);
			y += button.getHeight() + 2;
		}

		okCancelPanel.addOkCancelListener(new OKCancelListener() {
			public void okClicked() {
				try {
					Bindings.fromEditor(ControlsDialog.this);
				} catch (Exception e) {
					Game.handleException(e);
				}
				Game.saveBindings();
				close();
			}

			public void cancelClicked() {
				Game.loadBindings();
				close();
			}
		});

		pack();
		setBorder(5, 5, 5, 5);
		centre();
		open();
	}

	private int addSlider(Slider slider, String text, int y) {
		Label label = new Label(text);
		addChild(slider);
		addChild(label);
		slider.setLocation(180, y).layout().setSize(220, 16);
		label.pack().setLocation(0, y);
		return y + Math.max(16, label.getHeight()) + 4;
	}

	/**
	 * Wait for the key or button of the binding being changed
	 */
	protected boolean doTick() {
		boolean ret = super.doTick();
		if (waiting != null && waiting.determine()) {
			waiting = null;
			Interface.setIgnoreInput(false);
			// Binding one command may have unbound another
			for (int i = 0; i < bindings.size(); i ++) {
				((CommandButton) bindingButtons.get(i)).setText(bindings.get(i).toString());
			}
		}
		return ret;
	}

	public void setBinding(Bindings.Binding b) throws Exception {
		bindings.add(b);
	}

	public int getAcceleration() {
		return sliderToFP(accelerationSlider);
	}

	public int getDeceleration() {
		return sliderToFP(decelerationSlider);
	}

	public void setAcceleration(int a) {
		fpToSlider(accelerationSlider, a);
	}

	public void setDeceleration(int d) {
		fpToSlider(decelerationSlider, d);
	}

	private static int sliderToFP(Slider s) {
		return s.getCurrentValue() * FPMath.ONE / 100;
	}

	private static void fpToSlider(Slider s, int fp) {
		s.setCurrentValue(Math.round(fp * 100.0f / FPMath.ONE));
	}

	public boolean getAutoShield() {
		return autoShieldCheckBox.isChecked();
	}

	public boolean getAutoSmartBomb() {
		return autoSmartBombCheckBox.isChecked();
	}

	public boolean getFixedEye() {
		return fixedEyeCheckBox.isChecked();
	}

	public void setAutoShield(boolean b) {
		autoShieldCheckBox.setChecked(b);
	}

	public void setAutoSmartBomb(boolean b) {
		autoSmartBombCheckBox.setChecked(b);
	}

	public void setFixedEye(boolean b) {
		fixedEyeCheckBox.setChecked(b);
	}
}
