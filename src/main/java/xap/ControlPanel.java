/*
 * Joins both stats-display roles and gives access to a GUI component.
 */
package xap;

import xap.gui.Component;

public interface ControlPanel extends GameMode.StatsDisplay,
                                      Player.StatsDisplay
{
    public abstract Component getComponent ();
}
