/*
 * Stand-in for the maker's library (not to be had), written from this project's calls:
 * tells whether the machine is on a network.
 */
package com.shavenpuppy.jglib.util;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class CheckOnline {

	private CheckOnline() {
	}

	/**
	 * @return true if a network interface other than loopback is up
	 */
	public static boolean isOnline() {
		try {
			Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
			while (e != null && e.hasMoreElements()) {
				NetworkInterface ni = e.nextElement();
				if (ni.isUp() && !ni.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
		}
		return false;
	}
}
