// Stands in for the maker's library (com.shavenpuppy.jglib); written from this project's calls only.
package com.shavenpuppy.jglib.resources;

import java.io.Serializable;
import java.util.ArrayList;

import org.lwjgl.util.Color;
import org.lwjgl.util.ReadableColor;
import org.lwjgl.util.WritableColor;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.util.XMLUtil;

/**
 * A sequence of colours over time. Each entry shows its colour for its duration in ticks, and in
 * its last <code>fade</code> ticks blends into the next entry's colour. Past the end, a looped
 * sequence starts again and any other holds its last colour.
 * <p>
 * XML: <code>loop="true|false"</code> (default false) and children
 * <code>&lt;color r g b [a=255] duration [fade=0]/&gt;</code>, components 0..255.
 */
public class ColorSequenceResource extends Resource {

	public static final long serialVersionUID = 1L;

	/**
	 * One colour of the sequence.
	 */
	public static class SequenceEntry implements Serializable {
		public static final long serialVersionUID = 1L;

		private final Color color;
		private final int duration, fade;

		public SequenceEntry(ReadableColor color, int duration, int fade) {
			this.color = new Color(color);
			this.duration = duration;
			this.fade = fade;
		}
	}

	private SequenceEntry[] entries = new SequenceEntry[0];
	private boolean looped;

	public ColorSequenceResource(String name) {
		super(name);
	}

	/**
	 * @param repeat 0 for a sequence that plays once, otherwise it loops
	 */
	public ColorSequenceResource(SequenceEntry[] entries, int repeat) {
		this.entries = entries;
		this.looped = repeat != 0;
	}

	public void load(Element element, Loader loader) throws Exception {
		super.load(element, loader);
		looped = XMLUtil.getBoolean(element, "loop", false);
		ArrayList<SequenceEntry> list = new ArrayList<SequenceEntry>();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i ++) {
			Node n = children.item(i);
			if (n instanceof Element) {
				Element e = (Element) n;
				list.add(new SequenceEntry(new Color(XMLUtil.getInt(e, "r"), XMLUtil.getInt(e, "g"), XMLUtil.getInt(e, "b"), XMLUtil.getInt(e, "a", 255)),
						XMLUtil.getInt(e, "duration"), XMLUtil.getInt(e, "fade", 0)));
			}
		}
		entries = list.toArray(new SequenceEntry[list.size()]);
	}

	public int getDuration() {
		int total = 0;
		for (SequenceEntry e : entries) {
			total += e.duration;
		}
		return total;
	}

	public boolean isLooped() {
		return looped;
	}

	/**
	 * Writes the colour at the tick into dest.
	 */
	public WritableColor getColor(int tick, WritableColor dest) {
		if (entries.length == 0) {
			return dest;
		}
		int duration = getDuration();
		if (looped && duration > 0) {
			tick %= duration;
		}
		tick = Math.max(0, tick);
		for (int i = 0; i < entries.length; i ++) {
			SequenceEntry e = entries[i];
			if (tick < e.duration) {
				int fadeStart = e.duration - e.fade;
				SequenceEntry next = i + 1 < entries.length ? entries[i + 1] : looped ? entries[0] : e;
				if (tick < fadeStart) {
					dest.setColor(e.color);
				} else {
					int t = tick - fadeStart;
					dest.setRed(blend(e.color.getRed(), next.color.getRed(), t, e.fade));
					dest.setGreen(blend(e.color.getGreen(), next.color.getGreen(), t, e.fade));
					dest.setBlue(blend(e.color.getBlue(), next.color.getBlue(), t, e.fade));
					dest.setAlpha(blend(e.color.getAlpha(), next.color.getAlpha(), t, e.fade));
				}
				return dest;
			}
			tick -= e.duration;
		}
		dest.setColor(entries[entries.length - 1].color);
		return dest;
	}

	private static int blend(int a, int b, int t, int n) {
		return a + (b - a) * t / n;
	}
}
