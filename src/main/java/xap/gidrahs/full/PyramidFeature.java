/*
 * Pyramid enemy that extends the triangle gidrah with recursive splitting. load reads the split
 * limits and base radius, and doSpawn hands out PyramidInstance objects. When one dies it spawns
 * splitCount copies, one generation deeper, at its own position, until a pyramid's generation
 * reaches splitDepth. Each copy's size drives its scale, radius, speed and wounds at birth.
 */
package xap.gidrahs.full;

import com.shavenpuppy.jglib.Resource.Loader;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.XMLUtil;

import org.w3c.dom.Element;

import xap.features.EntityFeature;
import xap.gidrahs.TringleFeature;

/**
 * Pyramid feature
 */
public class PyramidFeature extends TringleFeature {

	public static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param name
	 */
	public PyramidFeature(String name) {
		super(name);
	}

	@Override
	public void load(Element e, Loader l) throws Exception {
		super.load(e, l);

		splitDepth = XMLUtil.getInt(e, "splitdepth");
		splitCount = XMLUtil.getInt(e, "splitcount");
		defaultRadius = FPMath.fpValue(XMLUtil.getFloat(e, "radius"));
	}

	/**
	 * Override this to produce a childish Tringle :)
	 */
	protected EntityFeature.EntityInstance doSpawn() {
		return new PyramidInstance();
	}

	/**
	 * Non-static inner class
	 */
	private class PyramidInstance extends TringleInstance {

		/** Pyramid size */
		private int size;

		/**
		 * Constructor
		 */
		PyramidInstance() {
			super();
		}

		@Override
		protected void onDeath() {
			super.onDeath();
			// A pyramid whose size was never set has size 0. With splitDepth 2 there are
			// generations 0, 1 and 2, and generation 2 spawns nothing.
			if (size < splitDepth) {
				for (int i = 0; i < splitCount; i ++) {
					PyramidInstance newPyramid = (PyramidInstance) PyramidFeature.this.spawn();
					// A null spawn skips only that child; the loop still tries the rest.
					if (newPyramid != null) {
						newPyramid.size = size + 1;
						newPyramid.position.set(position);
						newPyramid.hatch();
					}
				}
			}
		}

		@Override
		protected void doGidrahBirth() {
			super.doGidrahBirth();

			// Fixed-point scale shrinks with generation: size 0 gives ONE, size 1 gives ONE/2 and
			// size 2 gives ONE/3. The shadow gets twice that.
			int scale = FPMath.ONE/(size+1);
			sprite.setScale(scale);
			scale <<= 1;
			shadowSprite.setScale(scale);
			// Modify radius
			int radius = defaultRadius/(size+1);
			setRadius(radius);
			// Speed doubles with each generation, so size 2 moves at four times the feature's base
			// speed.
			speed = PyramidFeature.this.speed << size;
			setWounds(size);
		}

	}

	/** The split depth */
	private int splitDepth;

	/** The split count */
	private int splitCount;

	/** The default radius */
	private int defaultRadius;

}
