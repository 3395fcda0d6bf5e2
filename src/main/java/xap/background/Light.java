/*
 * A sphere whose centre the lit shaders read as the light position.
 */
package xap.background;

import com.shavenpuppy.jglib.geometry.Sphere;

/**
 * Light
 * 
 */
public class Light extends Sphere {

	public Light(float x, float y, float z, float radius) {
		super(x, y, z, radius);
	}

	public Light() {
		super();
	}
}
