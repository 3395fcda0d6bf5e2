package xap.gui;

/**
 * This class implements a captured mouse listener
 */
public interface CapturedMouseListener {

    /**
     * Mouse entered
     * @param src
     * @param xParam
     * @param yParam
     * @param buttons
     * @return true if the event was handled
     */
    public boolean capturedMouseEntered(Component src, int xParam, int yParam, int buttons);

    /**
     * Mouse exited
     * @param src
     * @param xParam
     * @param yParam
     * @param buttons
     * @return true if the event was handled
     */
    public boolean capturedMouseExited(Component src, int xParam, int yParam, int buttons);

    /**
     * Mouse move
     * @param src
     * @param xParam
     * @param yParam
     * @param buttons
     * @return true if the event was handled
     */
    public boolean capturedMouseMoved(Component src, int xParam, int yParam, int buttons);

}
