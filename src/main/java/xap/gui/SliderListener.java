package xap.gui;

/**
 * Called by Slider after the new value is stored. Slider ignores the returned flag.
 */
public interface SliderListener {

    /**
     * Slider value changed
     * @param source the slider
     * @param oldValue the old value
     * @param newValue the new value
     * @return <CODE>true</CODE> if the event is handled, <CODE>false</CODE> otherwise
     */
    public boolean valueChanged(Slider source, int oldValue, int newValue);
}
