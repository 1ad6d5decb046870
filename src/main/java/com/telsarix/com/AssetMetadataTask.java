package com.telsarix.com;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from its AssetFileDescriptor, which the task closes.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, String[]> {

	/* receives the tags */
	private final Callback callback;

	/**
	 * Creates the task.
	 *
	 * @param callback Receives the tags once read.
	 */
	AssetMetadataTask(final Callback callback) {
		this.callback = callback;
	}

	/**
	 * Reads the tags of the first descriptor's audio.
	 *
	 * @param descriptors The asset's descriptor.
	 * @return The title, artist, album and year tags; all null when the audio can't be read.
	 */
	@Override
	protected String[] doInBackground(final AssetFileDescriptor... descriptors) {
		final AssetFileDescriptor descriptor = descriptors[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The asset lies inside the package file, so the retriever reads only its range.
			retriever.setDataSource(descriptor.getFileDescriptor(),
					descriptor.getStartOffset(), descriptor.getLength());
			return readTags(retriever);
		} catch (final RuntimeException e) {
			// The retriever throws when it can't make sense of the audio: no tags.
			return new String[4];
		} finally {
			try {
				retriever.release();
				descriptor.close();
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
