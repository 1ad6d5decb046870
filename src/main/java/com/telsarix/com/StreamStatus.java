package com.telsarix.com;

/**
 * The status of a stream server as its status page reports it: whether the source is online,
 * the listener counts, the bitrate and the song now playing. The shared empty() instance stands
 * for a status that could not be read, and callers tell it apart by identity.
 */
final class StreamStatus {

	/* the one instance that means no status */
	private static final StreamStatus EMPTY = new StreamStatus(0, 0, 0, 0, 0, 0, "");

	/**
	 * Nonzero when the stream's source is connected.
	 */
	final int online;

	/**
	 * The number of listeners connected now.
	 */
	final int currentListeners;

	/**
	 * The number of distinct listeners connected now.
	 */
	final int uniqueListeners;

	/**
	 * The most listeners connected at once.
	 */
	final int peakListeners;

	/**
	 * The most listeners the server allows.
	 */
	final int maxListeners;

	/**
	 * The stream's bitrate in kilobits per second.
	 */
	final int bitrate;

	/* title of the song now playing, never null */
	private final String songTitle;

	/**
	 * Creates a status from the values of a status page.
	 *
	 * @param online Nonzero when the source is connected.
	 * @param currentListeners The listeners connected now.
	 * @param uniqueListeners The distinct listeners connected now.
	 * @param peakListeners The most listeners connected at once.
	 * @param maxListeners The most listeners allowed.
	 * @param bitrate The bitrate in kilobits per second.
	 * @param songTitle The song now playing; null is taken as empty.
	 */
	StreamStatus(final int online, final int currentListeners, final int uniqueListeners,
			final int peakListeners, final int maxListeners, final int bitrate,
			final String songTitle) {
		this.online = online;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/**
	 * Returns the title of the song now playing.
	 *
	 * @return The song title, empty when the server gave none.
	 */
	String getSongTitle() {
		return songTitle;
	}

	/**
	 * Returns the shared instance that stands for no status.
	 *
	 * @return The empty status.
	 */
	static StreamStatus empty() {
		return EMPTY;
	}
}
