package com.telsarix.com;

/**
 * Receives the tags read from a track as one TrackMetadata.
 */
interface MetadataCallback {

	/**
	 * Called with the track's tags.
	 *
	 * @param meta The tags, or null when none could be read.
	 */
	void onMetadata(TrackMetadata meta);
}
