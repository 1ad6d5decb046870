package com.telsarix.com;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL.
 */
final class RemoteMetadataTask extends MetadataTask<String, String[]> {

	/* receives the tags */
	private final Callback callback;

	/**
	 * Creates the task.
	 *
	 * @param callback Receives the tags once read.
	 */
	RemoteMetadataTask(final Callback callback) {
		this.callback = callback;
	}

	/**
	 * Reads the tags of the audio at the first URL.
	 *
	 * @param urls The file's URL.
	 * @return The title, artist, album and year tags; all null when the audio can't be read.
	 */
	@Override
	protected String[] doInBackground(final String... urls) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (final RuntimeException e) {
			// Unreachable or unreadable audio: no tags.
			return new String[4];
		} finally {
			try {
				retriever.release();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Hands the tags to the callback.
	 *
	 * @param tags The tags read.
	 */
	@Override
	protected void onPostExecute(final String[] tags) {
		callback.onMetadataFound(tags[0], tags[1], tags[2], tags[3]);
	}
}
