package com.telsarix.com;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that fetch a track's information in the background for the track info
 * dialog. The activity keeps the running one so it can cancel it; a cancelled task reports
 * nothing.
 *
 * @param <Params> What the task reads from.
 * @param <Result> What the task hands to its callback.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/**
	 * Receives the tags read from a track, on the main thread.
	 */
	interface Callback {

		/**
		 * Called with the track's tags; a tag that could not be read is null.
		 *
		 * @param title The title tag.
		 * @param artist The artist tag.
		 * @param album The album tag.
		 * @param year The year tag.
		 */
		void onMetadataFound(String title, String artist, String album, String year);
	}

	/**
	 * Reads the title, artist, album and year tags from a retriever whose data source is set.
	 *
	 * @param retriever The retriever.
	 * @return The four tags in that order, each null when missing.
	 */
	static String[] readTags(final MediaMetadataRetriever retriever) {
		return new String[] {
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
	}
}
