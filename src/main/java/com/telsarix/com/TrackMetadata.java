package com.telsarix.com;

/**
 * The artist, album and year tags read from a track.
 */
final class TrackMetadata {

	/**
	 * The artist tag.
	 */
	String artist;

	/**
	 * The album tag.
	 */
	String album;

	/**
	 * The year tag.
	 */
	String year;
}
