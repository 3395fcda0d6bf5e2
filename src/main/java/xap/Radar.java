/*
 * Declares a sink for blips, each with a radius, colour and position.
 */
package xap;

import com.shavenpuppy.jglib.vector.Vector3i;

import org.lwjgl.util.Color;

public interface Radar {

	void addBlip(float radius, Color color, Vector3i position);

}
