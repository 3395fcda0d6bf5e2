/*
 * Presents sound, music, display, mouse and preference settings as sliders and check boxes, and
 * serves as the Options.Editor through which an Options object is read into and out of the
 * widgets. The constructor builds and stacks the widgets, loads the passed options into them, then
 * registers one shared handler. Slider moves take effect at once: sound gain, music volume,
 * display gamma/brightness/contrast and mouse sensitivity are pushed to the game as they change.
 * OK hands the dialog itself to Game.setOptions so the widget values are read back through the
 * getters, while Cancel re-applies the options given at construction to undo the live changes.
 */
package xap.menu;

import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.openal.ALBuffer;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.opengl.Display;

import xap.FluxMouse;
import xap.Game;
import xap.Options;
import xap.gui.CheckBox;
import xap.gui.Label;
import xap.gui.OKCancelListener;
import xap.gui.OKCancelPanel;
import xap.gui.Slider;
import xap.gui.SliderListener;
import xap.gui.Window;

/**
 * A window which allows the player to adjust the game settings.
 */
public class OptionsDialog extends Window implements Options.Editor {

	/**
	 * Options passed to the constructor; Cancel calls apply() on it to undo slider changes that
	 * were already applied live.
	 */
	private final Options originalOptions;
	
	/**
	 * Each scale/offset pair maps a display float to a slider int as value*scale+offset and back
	 * as (slider-offset)/scale. With these values, gamma 1.0, brightness 0.0 and contrast 1.0 all
	 * land on slider 128: 150-22, 0+128 and 270-142.
	 */
	private static final float GAMMA_SCALE = 150f;
	private static final float BRIGHTNESS_SCALE = 256f;
	private static final float CONTRAST_SCALE = 270f;
	private static final int GAMMA_OFFSET = -22;
	private static final int BRIGHTNESS_OFFSET = 128;
	private static final int CONTRAST_OFFSET = -142;
	
	// GUI components
	private Label volumeLabel;
	private Label musicVolumeLabel;
	private Label gammaLabel;
	private Label brightnessLabel;
	private Label contrastLabel;
	private Label mouseLabel;

	private CheckBox bumpMappingCheckBox;
	private CheckBox trueColourCheckBox;
	private CheckBox lowResCheckBox;
	private CheckBox thirtyHertzCheckBox;
	private CheckBox useInternetCheckBox;
	private CheckBox askUseInternetCheckBox;
	private CheckBox showPerformanceWarningCheckBox;

	private Slider volumeSlider;
	private Slider musicVolumeSlider;
	private Slider gammaSlider;
	private Slider brightnessSlider;
	private Slider contrastSlider;
	private Slider mouseSlider;
	
	private OKCancelPanel okCancelPanel;
	
	/**
	 * Sound buffer played through Game.allocateBackgroundSound each time the sound volume slider
	 * moves, so the new level can be heard.
	 */
	private ALBuffer volumeChangedResource;

	/**
	 * One listener for the OK/Cancel panel and all six sliders; valueChanged tells the sliders
	 * apart by reference identity.
	 */
	private class EventHandler implements OKCancelListener, SliderListener {
		EventHandler() {
			super();
		}
    	
    	public void cancelClicked() {
    		// Restores the settings as they were before the dialog opened, because slider moves
    		// have already changed gain, music volume, display and mouse.
    		originalOptions.apply();
			close();
    	}
    	
    	public void okClicked() {
    		close();
    		// Passes this dialog as the editor, so the chosen values are read from the widgets
    		// through the getters below.
    		Game.setOptions(OptionsDialog.this);
    	}
		
		public boolean valueChanged(Slider source, int oldValue, int newValue) {
			if (source == volumeSlider) {
				// Gain and the test sound are only touched when OpenAL has been created; otherwise
				// moving the slider changes just its value, which getVolume still reports.
				if (AL.isCreated()) {
					// Slider value 0..100 becomes an OpenAL listener gain of 0.0..1.0, e.g. 75
					// gives 0.75.
					AL10.alListenerf(AL10.AL_GAIN, newValue / 100f);
					Game.allocateBackgroundSound(volumeChangedResource, this);
				}
			} else if (source == musicVolumeSlider) {
				Game.setMusicVolume(newValue / 100f);
			} else if (source == gammaSlider || source == brightnessSlider || source == contrastSlider) {
				try {
					// All three display values are re-read and sent together whichever slider
					// moved; a failure is printed and the slider keeps its new value.
					Display.setDisplayConfiguration(getGamma(), getBrightness(), getContrast());
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}
			} else if (source == mouseSlider) {
				FluxMouse.setSensitivity(newValue);
			}
			
			return false;
		}
	}
	private final EventHandler eventHandler;
	
	/**
	 * Constructor
	 * @throws Exception
	 */
	public OptionsDialog(Options options) throws Exception {
		super("Options");
		// Created before createGUI and initEvents, because initEvents registers this field with
		// every widget.
		this.eventHandler = new EventHandler();

		originalOptions = options;	

		// Create the GUI
		createGUI();

		// Must follow createGUI so every widget exists, and precede initEvents so loading the
		// stored values cannot reach the handler and re-apply gain, display or mouse settings.
		options.toEditor(this);

		// Register event handlers
		initEvents();
		
		volumeChangedResource = (ALBuffer) Resources.get("zsphere_explode.buffer");
		
		// Open it
    	open();
	}
	
	private void createGUI() throws Exception {
		// Labels
		volumeLabel = new Label("Sound Volume");
		musicVolumeLabel = new Label("Music Volume");
		gammaLabel = new Label("Gamma");
		brightnessLabel = new Label("Brightness");
		contrastLabel = new Label("Contrast");
		mouseLabel = new Label("Mouse Sensitivity");

		// Checkboxes
		showPerformanceWarningCheckBox = new CheckBox("Warn about poor performance");
		bumpMappingCheckBox = new CheckBox("Use Bump Mapping If Possible");
		trueColourCheckBox = new CheckBox("Use 32-bit Colour If Possible");
		lowResCheckBox = new CheckBox("Use Low Res Graphics");
		thirtyHertzCheckBox = new CheckBox("Use 30Hz Framerate");
				
		// Sliders
		volumeSlider = new Slider(Slider.HORIZONTAL, false);
		musicVolumeSlider = new Slider(Slider.HORIZONTAL, false);
		gammaSlider = new Slider(Slider.HORIZONTAL, false);
		brightnessSlider = new Slider(Slider.HORIZONTAL, false);
		contrastSlider = new Slider(Slider.HORIZONTAL, false);
		mouseSlider = new Slider(Slider.HORIZONTAL, false);
		
		okCancelPanel = new OKCancelPanel();
		
		
		useInternetCheckBox = new CheckBox("Post internet hiscores");
		askUseInternetCheckBox = new CheckBox("Ask before posting internet hiscores");

		// Add children
		addChild(volumeLabel);
		addChild(volumeSlider);
		addChild(musicVolumeLabel);
		addChild(musicVolumeSlider);
		addChild(gammaLabel);
		addChild(gammaSlider);
		addChild(brightnessLabel);
		addChild(brightnessSlider);
		addChild(contrastLabel);
		addChild(contrastSlider);
		addChild(mouseLabel);
		addChild(mouseSlider);

		addChild(bumpMappingCheckBox);
		addChild(trueColourCheckBox);
		addChild(lowResCheckBox);
		addChild(thirtyHertzCheckBox);
		addChild(showPerformanceWarningCheckBox);
		addChild(useInternetCheckBox);
		addChild(askUseInternetCheckBox);
		
		addChild(okCancelPanel);

		// Layout
		
		okCancelPanel.setLocation(0, 0).pack();

		bumpMappingCheckBox.setLocation(0, okCancelPanel.getY() + okCancelPanel.getHeight() + 24).layout().pack().setWidth(300);
		trueColourCheckBox.setLocation(0, bumpMappingCheckBox.getY() + bumpMappingCheckBox.getHeight() + 2).layout().pack().setWidth(300);
		lowResCheckBox.setLocation(0, trueColourCheckBox.getY() + trueColourCheckBox.getHeight() + 2).layout().pack().setWidth(300);
		thirtyHertzCheckBox.setLocation(0, lowResCheckBox.getY() + lowResCheckBox.getHeight() + 2).layout().pack().setWidth(300);
		showPerformanceWarningCheckBox.setLocation(0, thirtyHertzCheckBox.getY() + thirtyHertzCheckBox.getHeight() + 2).layout().pack().setWidth(300);

		askUseInternetCheckBox.setLocation(0, showPerformanceWarningCheckBox.getY() + showPerformanceWarningCheckBox.getHeight() + 2).layout().pack().setWidth(300);
		useInternetCheckBox.setLocation(0, askUseInternetCheckBox.getY() + askUseInternetCheckBox.getHeight() + 2).layout().pack().setWidth(300);
		
		// Sliders continue the stack from here, each slider placed first at 300 by 16 and its
		// label at the next y.
		int pos = useInternetCheckBox.getY() + useInternetCheckBox.getHeight() + 2;
		
		contrastSlider.setLocation(0, pos).layout().setSize(300, 16);
		contrastLabel.setLocation(0, contrastSlider.getY() + contrastSlider.getHeight() + 2).layout().pack().setWidth(300);
		
		// Contrast and brightness sliders run 0..256, so slider 128 is their midpoint.
		contrastSlider.setMinValue(0);
		contrastSlider.setMaxValue(256);
		
		brightnessSlider.setLocation(0, contrastLabel.getY() + contrastLabel.getHeight() + 2).layout().setSize(300, 16);
		brightnessLabel.setLocation(0, brightnessSlider.getY() + brightnessSlider.getHeight() + 2).layout().pack().setWidth(300);
		
		brightnessSlider.setMinValue(0);
		brightnessSlider.setMaxValue(256);

		gammaSlider.setLocation(0, brightnessLabel.getY() + brightnessLabel.getHeight() + 2).layout().setSize(300, 16);
		gammaLabel.setLocation(0, gammaSlider.getY() + gammaSlider.getHeight() + 2).layout().pack().setWidth(300);

		// Gamma uses the same 0..256 span but passes 256 as the minimum and 0 as the maximum;
		// getGamma maps slider 0 to 22/150, about 0.15, and 256 to 278/150, about 1.85.
		gammaSlider.setMinValue(256);
		gammaSlider.setMaxValue(0);
		
		mouseSlider.setLocation(0, gammaLabel.getY() + gammaLabel.getHeight() + 2).layout().setSize(300, 16);
		mouseLabel.setLocation(0, mouseSlider.getY() + mouseSlider.getHeight() + 2).layout().pack().setWidth(300);
		
		// Mouse sensitivity is stored unscaled, so this 1..8 range is what
		// FluxMouse.setSensitivity receives.
		mouseSlider.setMaxValue(8);
		mouseSlider.setMinValue(1);
		
		musicVolumeSlider.setLocation(0, mouseLabel.getY() + mouseLabel.getHeight() + 2).layout().setSize(300, 16);
		musicVolumeLabel.setLocation(0, musicVolumeSlider.getY() + musicVolumeSlider.getHeight() + 2).layout().pack().setWidth(300);

		// Volume sliders hold percentages; the volume getters and setters divide and multiply by
		// 100.
		musicVolumeSlider.setMaxValue(100);
		musicVolumeSlider.setMinValue(0);

		volumeSlider.setLocation(0, musicVolumeLabel.getY() + musicVolumeLabel.getHeight() + 2).layout().setSize(300, 16);
		volumeLabel.setLocation(0, volumeSlider.getY() + volumeSlider.getHeight() + 2).layout().pack().setWidth(300);
		
		volumeSlider.setMaxValue(100);
		volumeSlider.setMinValue(0);

		// The window is packed around the stacked children before the border is added and the
		// window is centred.
		pack();
		
		setBorder(5, 5, 5, 5);
		
		centre();
	}
	
	private void initEvents() {
		okCancelPanel.addOkCancelListener(eventHandler);
		
		volumeSlider.addSliderListener(eventHandler);
		musicVolumeSlider.addSliderListener(eventHandler);
		gammaSlider.addSliderListener(eventHandler);
		brightnessSlider.addSliderListener(eventHandler);
		contrastSlider.addSliderListener(eventHandler);
		mouseSlider.addSliderListener(eventHandler);
	}

	/**
	 * @return Returns the sound volume.
	 */
	public float getVolume() {
		// Example: slider 40 returns 0.4.
		return this.volumeSlider.getCurrentValue() / 100f;
	}

	/**
	 * @return Returns the music volume.
	 */
	public float getMusicVolume() {
		return this.musicVolumeSlider.getCurrentValue() / 100f;
	}

	/**
	 * Gets whether or not true colour is requested
	 * @return
	 */
	public boolean getTrueColour() {
		return trueColourCheckBox.isChecked();
	}
	
	/**
	 * Gets whether or not bump mapping is requested
	 * @return
	 */
	public boolean getUseBumpMapping() {
		return bumpMappingCheckBox.isChecked();
	}
	
	public void setVolume(float volume) {
		// The cast truncates rather than rounds, so a volume of 0.457 sets slider 45.
		this.volumeSlider.setCurrentValue((int) (volume * 100f));
	}

	public void setMusicVolume(float volume) {
		this.musicVolumeSlider.setCurrentValue((int) (volume * 100f));
	}

	public void setTrueColour(boolean trueColour) {
		this.trueColourCheckBox.setChecked(trueColour);
	}
	
	public void setUseBumpMapping(boolean useBumpMapping) {
		this.bumpMappingCheckBox.setChecked(useBumpMapping);
	}

	public float getGamma() {
		// Inverse of setGamma: slider 128 gives (128+22)/150 = 1.0.
		return (gammaSlider.getCurrentValue() - GAMMA_OFFSET) / GAMMA_SCALE;
	}

	public float getBrightness() {
		// Slider 128 gives 0.0, while 0 and 256 give -0.5 and 0.5.
		return (brightnessSlider.getCurrentValue() - BRIGHTNESS_OFFSET) / BRIGHTNESS_SCALE;
	}

	public float getContrast() {
		// Slider 128 gives (128+142)/270 = 1.0; 0 gives about 0.53 and 256 about 1.47.
		return (contrastSlider.getCurrentValue() - CONTRAST_OFFSET) / CONTRAST_SCALE;
	}

	public int getMouseSensitivity() {
		return mouseSlider.getCurrentValue();
	}
	
	public void setGamma(float gamma) {
		// Truncation makes the round trip lossy below one slider step: gamma 1.005 gives 150.75,
		// cast to 150, slider 128, which reads back as 1.0.
		gammaSlider.setCurrentValue((int) (gamma * GAMMA_SCALE) + GAMMA_OFFSET);
	}

	public void setBrightness(float brightness) {
		// Brightness -0.5..0.5 maps onto slider 0..256, e.g. -0.5*256 + 128 = 0.
		brightnessSlider.setCurrentValue((int) (brightness * BRIGHTNESS_SCALE) + BRIGHTNESS_OFFSET);
	}

	public void setContrast(float contrast) {
		contrastSlider.setCurrentValue((int) (contrast * CONTRAST_SCALE) + CONTRAST_OFFSET);
	}

	public void setMouseSensitivity(int sensitivity) {
		mouseSlider.setCurrentValue(sensitivity);
	}

	public boolean getLowRes() {
		return lowResCheckBox.isChecked();
	}

	public boolean getThirtyHertz() {
		return thirtyHertzCheckBox.isChecked();
	}

	public void setLowRes(boolean lowRes) {
		lowResCheckBox.setChecked(lowRes);
	}

	public void setThirtyHertz(boolean thirtyHertz) {
		thirtyHertzCheckBox.setChecked(thirtyHertz);
	}

	/**
	 * @return Returns the useInternet
	 */
	public boolean getUseInternet() {
		return useInternetCheckBox.isChecked();
	}

	/**
	 * @param useInternet The useInternet to set.
	 */
	public void setUseInternet(boolean useInternet) {
		useInternetCheckBox.setChecked(useInternet);
	}

	/**
	 * @return Returns the askUseInternet.
	 */
	public boolean getAskUseInternet() {
		return askUseInternetCheckBox.isChecked();
	}

	/**
	 * @param askUseInternet The askUseInternet to set.
	 */
	public void setAskUseInternet(boolean askUseInternet) {
		askUseInternetCheckBox.setChecked(askUseInternet);
	}

	/**
	 * @return Returns the showPerformanceWarning.
	 */
	public boolean getShowPerformanceWarning() {
		return showPerformanceWarningCheckBox.isChecked();
	}

	/**
	 * @param showPerformanceWarning The showPerformanceWarning to set.
	 */
	public void setShowPerformanceWarning(boolean showPerformanceWarning) {
		showPerformanceWarningCheckBox.setChecked(showPerformanceWarning);
	}

}
