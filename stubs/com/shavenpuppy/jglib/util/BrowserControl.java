/*
 * Stand-in for the maker's library (not to be had), written from this project's calls:
 * opens a web page in the desktop's browser.
 */
package com.shavenpuppy.jglib.util;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

public final class BrowserControl {

	private BrowserControl() {
	}

	/**
	 * Open a page (an address without a scheme is taken as http)
	 * @throws IOException if there is no desktop browser or the page cannot be opened
	 */
	public static void openURL(String url) throws IOException {
		if (!url.contains("://")) {
			url = "http://" + url;
		}
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			throw new IOException("No browser to open " + url);
		}
		try {
			Desktop.getDesktop().browse(URI.create(url.replace(" ", "%20")));
		} catch (IllegalArgumentException | UnsupportedOperationException | SecurityException e) {
			throw new IOException("Cannot open " + url, e);
		}
	}
}
