// Stands in for the maker's library (com.shavenpuppy.jglib); written from this project's calls only.
package com.shavenpuppy.jglib;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The registry of named resources, read from the plain XML resources file: a root element with
 * one child element per resource, whose <code>class</code> attribute names its class and whose
 * <code>name</code> attribute its name.
 */
public final class Resources {

	private static final Map<String, Resource> byName = new HashMap<String, Resource>();
	private static final ArrayList<Resource> registered = new ArrayList<Resource>();

	private Resources() {
	}

	/**
	 * Returns the named resource, creating it first if need be.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Resource> T get(String name) throws Exception {
		Resource r = byName.get(name);
		if (r == null) {
			throw new Exception("Resource not found: " + name);
		}
		if (!r.isCreated()) {
			r.create();
		}
		return (T) r;
	}

	/**
	 * Reads every top-level resource and registers them in document order. Creates nothing.
	 */
	public static void load(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setCoalescing(true);
		factory.setIgnoringComments(true);
		Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
		XMLLoader loader = new XMLLoader();
		ArrayList<Resource> loaded = new ArrayList<Resource>();
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i ++) {
			Node n = children.item(i);
			if (n instanceof Element) {
				Resource r = loader.load((Element) n);
				byName.put(r.getName(), r);
				loaded.add(r);
			}
		}
		for (Resource r : loaded) {
			registered.add(r);
			r.register();
		}
	}

	/**
	 * Housekeeping once a frame; the stand-in has nothing deferred.
	 */
	public static void manage() throws Exception {
	}

	/**
	 * Destroys and deregisters every resource (last first) and forgets them all.
	 */
	public static void clear() {
		for (int i = registered.size(); -- i >= 0; ) {
			Resource r = registered.get(i);
			r.destroy();
			r.deregister();
		}
		registered.clear();
		byName.clear();
	}

	private static class XMLLoader implements Resource.Loader {
		private final LinkedList<Map> maps = new LinkedList<Map>();

		public Resource load(Element element) throws Exception {
			Class<?> clazz = null;
			for (Map map : maps) {
				clazz = (Class<?>) map.get(element.getTagName());
				if (clazz != null) {
					break;
				}
			}
			if (clazz == null) {
				if (!element.hasAttribute("class")) {
					throw new Exception("Unknown resource tag <" + element.getTagName() + ">");
				}
				clazz = Class.forName(element.getAttribute("class"));
			}
			Resource r;
			String name = element.hasAttribute("name") ? element.getAttribute("name") : null;
			try {
				Constructor<?> c = clazz.getDeclaredConstructor(String.class);
				c.setAccessible(true);
				r = (Resource) c.newInstance(name);
			} catch (NoSuchMethodException e) {
				Constructor<?> c = clazz.getDeclaredConstructor();
				c.setAccessible(true);
				r = (Resource) c.newInstance();
			}
			r.load(element, this);
			return r;
		}

		public void pushMap(Map tagToClass) {
			maps.addFirst(tagToClass);
		}

		public void popMap() {
			maps.removeFirst();
		}
	}
}
