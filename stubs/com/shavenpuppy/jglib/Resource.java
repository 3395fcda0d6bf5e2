// Stands in for the maker's library (com.shavenpuppy.jglib); written from this project's calls only.
package com.shavenpuppy.jglib;

import java.io.Serializable;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A named thing loaded from the resources file, with a create/destroy lifecycle:
 * construct, load, register, then create on first use; destroy and deregister when cleared.
 */
public abstract class Resource implements Serializable {

	public static final long serialVersionUID = 1L;

	/**
	 * Turns an element into a resource: the class comes from the pushed tag maps (top first), else
	 * from the element's <code>class</code> attribute.
	 */
	public interface Loader {
		Resource load(Element element) throws Exception;
		void pushMap(Map tagToClass);
		void popMap();
	}

	/** The name, the key in {@link Resources} */
	protected String name;

	private transient boolean created, creating;

	public Resource() {
	}

	public Resource(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public final boolean isCreated() {
		return created;
	}

	/**
	 * Creates the resource unless it is created already or being created (a resource whose
	 * creation fetches itself gets the uncreated instance instead of recursing).
	 */
	public final void create() throws Exception {
		if (created || creating) {
			return;
		}
		creating = true;
		try {
			doCreate();
			created = true;
		} finally {
			creating = false;
		}
	}

	public final void destroy() {
		if (!created) {
			return;
		}
		doDestroy();
		created = false;
	}

	protected void doCreate() throws Exception {
	}

	protected void doDestroy() {
	}

	public void register() {
	}

	public void deregister() {
	}

	/**
	 * Takes the name from the element unless a name is set already. Registers nothing.
	 */
	public void load(Element element, Loader loader) throws Exception {
		if (name == null && element.hasAttribute("name")) {
			name = element.getAttribute("name");
		}
	}

	public String toString() {
		return getClass().getSimpleName() + "[" + name + "]";
	}
}
