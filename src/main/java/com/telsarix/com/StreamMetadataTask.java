package com.telsarix.com;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream server's status from its Shoutcast style status page, "7.html" at the root of
 * the stream's host and port. The page's body is one line of seven comma separated values:
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate and song
 * title. A page that can't be fetched or read gives StreamStatus.empty().
 */
final class StreamMetadataTask extends MetadataTask<String, StreamStatus> {

	/**
	 * Receives the stream's status, on the main thread.
	 */
	interface Callback {

		/**
		 * Called with the status read.
		 *
		 * @param status The status, or StreamStatus.empty() when it could not be read.
		 */
		void onMetadataFound(StreamStatus status);
	}

	/* time limit, in milliseconds, for connecting and for each read */
	private static final int TIMEOUT = 15000;

	/* receives the status */
	private final Callback callback;

	/**
	 * Creates the task.
	 *
	 * @param callback Receives the status once read.
	 */
	StreamMetadataTask(final Callback callback) {
		this.callback = callback;
	}

	/**
	 * Fetches and reads the status page of the first stream URL's server.
	 *
	 * @param streamUrls The stream's URL.
	 * @return The status, or StreamStatus.empty() on any failure.
	 */
	@Override
	protected StreamStatus doInBackground(final String... streamUrls) {
		try {
			final URL stream = new URL(streamUrls[0]);
			// The page sits at the server's root, whatever path the stream has.
			final URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
					"/7.html");
			final HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			try {
				connection.setConnectTimeout(TIMEOUT);
				connection.setReadTimeout(TIMEOUT);
				// Shoutcast v1 servers serve the page only to a browser's user agent.
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return StreamStatus.empty();
				}
				final InputStream in = connection.getInputStream();
				try {
					final ByteArrayOutputStream body = new ByteArrayOutputStream();
					final byte[] buffer = new byte[4096];
					int count;
					while ((count = in.read(buffer)) != -1) {
						body.write(buffer, 0, count);
					}
					return parse(body.toString("UTF-8"));
				} finally {
					in.close();
				}
			} finally {
				connection.disconnect();
			}
		} catch (final IOException | RuntimeException e) {
			// A bad URL, an unreachable server or a failed read.
			return StreamStatus.empty();
		}
	}

	/**
	 * Hands the status to the callback.
	 *
	 * @param status The status read.
	 */
	@Override
	protected void onPostExecute(final StreamStatus status) {
		callback.onMetadataFound(status);
	}

	/**
	 * Reads the values of a status page.
	 *
	 * @param html The page, e.g. "&lt;html&gt;&lt;body&gt;5,1,9,100,4,128,Song&lt;/body&gt;&lt;/html&gt;".
	 * @return The status, or StreamStatus.empty() when the page doesn't hold the seven values.
	 */
	private static StreamStatus parse(final String html) {
		// Drop the markup; the song title, last, may itself hold commas.
		final String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (values.length < 7) {
			return StreamStatus.empty();
		}
		try {
			return new StreamStatus(
					Integer.parseInt(values[1].trim()),
					Integer.parseInt(values[0].trim()),
					Integer.parseInt(values[4].trim()),
					Integer.parseInt(values[2].trim()),
					Integer.parseInt(values[3].trim()),
					Integer.parseInt(values[5].trim()),
					values[6]);
		} catch (final NumberFormatException e) {
			return StreamStatus.empty();
		}
	}
}
