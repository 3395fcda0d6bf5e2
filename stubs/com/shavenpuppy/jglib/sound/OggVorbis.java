/*
 * Stand-in for the maker's library (not to be had), written from this project's calls:
 * Ogg Vorbis decoding, with a folder to cache decoded sound in. No sound files are shipped,
 * so it only keeps the folder.
 */
package com.shavenpuppy.jglib.sound;

public final class OggVorbis {

	private static String cacheDirectory;

	private OggVorbis() {
	}

	public static void setCacheDirectory(String dir) {
		cacheDirectory = dir;
	}
}
