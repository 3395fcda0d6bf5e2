package xap;

import java.io.Serializable;

import org.lwjgl.opengl.Display;

import xap.gui.MessageBox;
import xap.gui.MessageBoxListener;
import xap.menu.OptionsDialog;

/**
 * The player's settings. Serialized to options.dat by Game.
 */
public class Options implements Serializable {

	public static final long serialVersionUID = 1L;

	/**
	 * The options dialog edits the options through this interface
	 */
	public interface Editor {
		float getVolume();
		void setVolume(float volume);
		float getMusicVolume();
		void setMusicVolume(float volume);
		float getGamma();
		void setGamma(float gamma);
		float getBrightness();
		void setBrightness(float brightness);
		float getContrast();
		void setContrast(float contrast);
		int getMouseSensitivity();
		void setMouseSensitivity(int sensitivity);
		boolean getTrueColour();
		void setTrueColour(boolean trueColour);
		boolean getUseBumpMapping();
		void setUseBumpMapping(boolean useBumpMapping);
		boolean getLowRes();
		void setLowRes(boolean lowRes);
		boolean getThirtyHertz();
		void setThirtyHertz(boolean thirtyHertz);
		boolean getUseInternet();
		void setUseInternet(boolean useInternet);
		boolean getAskUseInternet();
		void setAskUseInternet(boolean askUseInternet);
		boolean getShowPerformanceWarning();
		void setShowPerformanceWarning(boolean showPerformanceWarning);
	}

	private float volume, musicVolume, gamma, brightness, contrast;
	private int mouseSensitivity;
	private boolean trueColour, useBumpMapping, lowRes, thirtyHertz;
	private boolean useInternet, askUseInternet, showPerformanceWarning;

	/** Set by fromEditor when a setting that needs a re-initialisation changed */
	private transient boolean renderingParametersChanged;

	/**
	 * C'tor
	 */
	public Options() {
	}

	/**
	 * Set the default values
	 */
	public void defaultValues() {
		volume = 1.0f;
		musicVolume = 0.8f;
		gamma = 1.0f;
		brightness = 0.0f;
		contrast = 1.0f;
		mouseSensitivity = 4;
		trueColour = true;
		useBumpMapping = true;
		lowRes = false;
		thirtyHertz = false;
		useInternet = false;
		askUseInternet = true;
		showPerformanceWarning = true;
	}

	/**
	 * Push our values into an editor
	 */
	public void toEditor(Editor e) {
		e.setVolume(volume);
		e.setMusicVolume(musicVolume);
		e.setGamma(gamma);
		e.setBrightness(brightness);
		e.setContrast(contrast);
		e.setMouseSensitivity(mouseSensitivity);
		e.setTrueColour(trueColour);
		e.setUseBumpMapping(useBumpMapping);
		e.setLowRes(lowRes);
		e.setThirtyHertz(thirtyHertz);
		e.setUseInternet(useInternet);
		e.setAskUseInternet(askUseInternet);
		e.setShowPerformanceWarning(showPerformanceWarning);
	}

	/**
	 * Copy the values back from an editor, noting whether a rendering parameter changed
	 */
	public void fromEditor(Editor e) {
		renderingParametersChanged = trueColour != e.getTrueColour() || useBumpMapping != e.getUseBumpMapping()
			|| lowRes != e.getLowRes() || thirtyHertz != e.getThirtyHertz();
		volume = e.getVolume();
		musicVolume = e.getMusicVolume();
		gamma = e.getGamma();
		brightness = e.getBrightness();
		contrast = e.getContrast();
		mouseSensitivity = e.getMouseSensitivity();
		trueColour = e.getTrueColour();
		useBumpMapping = e.getUseBumpMapping();
		lowRes = e.getLowRes();
		thirtyHertz = e.getThirtyHertz();
		useInternet = e.getUseInternet();
		askUseInternet = e.getAskUseInternet();
		showPerformanceWarning = e.getShowPerformanceWarning();
	}

	/**
	 * @return true if the last fromEditor changed something that needs the display re-initialised
	 */
	public boolean renderingParametersChanged() {
		return renderingParametersChanged;
	}

	/**
	 * @return the frame rate: 60, or 30 in 30Hz mode
	 */
	public int getFrequency() {
		return thirtyHertz ? 30 : 60;
	}

	/**
	 * @return game ticks per frame: 1 at 60Hz, 2 at 30Hz
	 */
	public int getTicksPerFrame() {
		return 60 / getFrequency();
	}

	/**
	 * @return left shift for per-frame speeds: 0 at 60Hz, 1 at 30Hz
	 */
	public int getSpeedShift() {
		return thirtyHertz ? 1 : 0;
	}

	public int getPreferredWidth() {
		return lowRes ? 640 : 800;
	}

	public int getPreferredHeight() {
		return lowRes ? 480 : 600;
	}

	public boolean isTrueColour() {
		return trueColour;
	}

	public boolean useBumpMapping() {
		return useBumpMapping;
	}

	public boolean getUseInternet() {
		return useInternet;
	}

	public void setUseInternet(boolean useInternet) {
		this.useInternet = useInternet;
	}

	public boolean getAskUseInternet() {
		return askUseInternet;
	}

	public void setAskUseInternet(boolean askUseInternet) {
		this.askUseInternet = askUseInternet;
	}

	/**
	 * Apply the volumes, the display colour settings and the mouse sensitivity
	 */
	public void apply() {
		Game.setVolume(volume);
		Game.setMusicVolume(musicVolume);
		try {
			Display.setDisplayConfiguration(gamma, brightness, contrast);
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
		FluxMouse.setSensitivity(mouseSensitivity);
	}

	/**
	 * Play ran too slowly: offer the options dialog with the faster settings ticked; the player
	 * confirms them with OK. "No" turns the warning off.
	 */
	public void recommendFasterConfiguration() {
		if (!showPerformanceWarning) {
			return;
		}
		try {
			new MessageBox("Performance", Game.GAME_TITLE + " is running slowly on your computer. "
				+ "Try the 30Hz framerate, low res graphics and no bump mapping?",
				0, MessageBox.YES_NO_DIALOG, new MessageBoxListener() {
					public void messageBoxChoiceMade(MessageBox source, int value) {
						if (value == YES_SELECTED) {
							try {
								Editor e = new OptionsDialog(Options.this);
								e.setThirtyHertz(true);
								e.setLowRes(true);
								e.setUseBumpMapping(false);
							} catch (Exception ex) {
								ex.printStackTrace(System.err);
							}
						} else {
							showPerformanceWarning = false;
							Game.saveOptions();
						}
					}
				}).open();
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}
}
