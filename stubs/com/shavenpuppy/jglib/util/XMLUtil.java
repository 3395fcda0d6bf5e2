// Stands in for the maker's library (com.shavenpuppy.jglib); written from this project's calls only.
package com.shavenpuppy.jglib.util;

import org.w3c.dom.Element;

/**
 * Reads attributes of an element. The forms without a default throw when the attribute is absent.
 */
public final class XMLUtil {

	private XMLUtil() {
	}

	public static String getString(Element element, String attribute) throws Exception {
		if (!element.hasAttribute(attribute)) {
			throw new Exception("Attribute '" + attribute + "' missing from <" + element.getTagName() + " name=" + element.getAttribute("name") + ">");
		}
		return element.getAttribute(attribute);
	}

	public static String getString(Element element, String attribute, String def) {
		return element.hasAttribute(attribute) ? element.getAttribute(attribute) : def;
	}

	public static int getInt(Element element, String attribute) throws Exception {
		return Integer.parseInt(getString(element, attribute).trim());
	}

	public static int getInt(Element element, String attribute, int def) {
		return element.hasAttribute(attribute) ? Integer.parseInt(element.getAttribute(attribute).trim()) : def;
	}

	public static float getFloat(Element element, String attribute) throws Exception {
		return Float.parseFloat(getString(element, attribute).trim());
	}

	public static float getFloat(Element element, String attribute, float def) {
		return element.hasAttribute(attribute) ? Float.parseFloat(element.getAttribute(attribute).trim()) : def;
	}

	public static boolean getBoolean(Element element, String attribute) throws Exception {
		return Boolean.valueOf(getString(element, attribute).trim()).booleanValue();
	}

	public static boolean getBoolean(Element element, String attribute, boolean def) {
		return element.hasAttribute(attribute) ? Boolean.valueOf(element.getAttribute(attribute).trim()).booleanValue() : def;
	}
}
