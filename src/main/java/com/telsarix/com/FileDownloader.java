package com.telsarix.com;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads FROM_URI to TO_PATH over HTTP, one request at a time on its worker
 * thread. The file is written next to TO_PATH with ".part" appended and moved to TO_PATH when
 * complete. It broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR, each carrying
 * the request's extras. The CANCEL action stops a queued or running download of FROM_URI.
 */
public class FileDownloader extends IntentService {

	/* prefix of the broadcasts */
	private static final String BROADCAST = "com.telsarix.com.FileDownloader.broadcast.";

	/* action that cancels a download */
	private static final String ACTION_CANCEL = "com.telsarix.com.FileDownloader.action.CANCEL";

	/* least time between two PROGRESS broadcasts */
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	/**
	 * URLs of the requests waiting in the queue. onStartCommand adds them on the main thread and
	 * onHandleIntent removes them on the worker thread.
	 */
	private final List<String> queued = Collections.synchronizedList(new ArrayList<String>());

	/* URLs whose queued or running download is cancelled */
	private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

	/* URL of the running download, null when idle */
	private volatile String runningUri;

	/**
	 * Create the service with its worker thread's name.
	 */
	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here because onStartCommand runs at once on the main thread, while
		// onHandleIntent would queue it behind the running download.
		if (intent != null) {
			String fromUri = intent.getStringExtra("com.telsarix.com.extra.FROM_URI");
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// A cancel for a URL that is neither queued nor running does nothing. A running
				// download stops at its next read, or when the read times out.
				if (fromUri != null && (queued.contains(fromUri) || fromUri.equals(runningUri)))
					cancelled.add(fromUri);
			}
			else if (fromUri != null)
				queued.add(fromUri);
		}

		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
			return;
		String fromUri = intent.getStringExtra("com.telsarix.com.extra.FROM_URI");
		// The URL is marked running before it leaves the queue, so a cancel always finds it.
		runningUri = fromUri;
		queued.remove(fromUri);
		File partFile = null;
		try {
			/* a download cancelled while queued ends here */
			if (fromUri != null && cancelled.contains(fromUri))
				throw new InterruptedIOException("Cancelled");
			String toPath = intent.getStringExtra("com.telsarix.com.extra.TO_PATH");
			partFile = new File(toPath + ".part");
			broadcast(result("DOWNLOADING", intent));
			String errorMessage = download(intent, fromUri, partFile);
			if (errorMessage == null) {
				if (!partFile.renameTo(new File(toPath)))
					throw new IOException("Unable to move " + partFile + " to " + toPath);
				broadcast(result("DOWNLOADED", intent));
			}
			else {
				partFile.delete();
				broadcast(result("ERROR", intent).putExtra("com.telsarix.com.extra.ERROR_MESSAGE", errorMessage));
			}
		}
		catch (IOException | RuntimeException x) {
			if (partFile != null)
				partFile.delete();
			// A cancel stops the transfer (InterruptedIOException) or finds it failed.
			if (fromUri != null && cancelled.contains(fromUri))
				broadcast(result("CANCELLED", intent));
			else
				broadcast(result("ERROR", intent).putExtra("com.telsarix.com.extra.ERROR_MESSAGE", String.valueOf(x.getMessage())));
		}
		finally {
			runningUri = null;
			if (fromUri != null)
				cancelled.remove(fromUri);
		}
	}

	/***
	 * Download a URL into a file, broadcasting PROGRESS on the way
	 * @param request the request, whose extras go with each broadcast
	 * @param fromUri url to download
	 * @param partFile file to write
	 * @return null when downloaded, else the message of a refused answer
	 * @throws IOException when the transfer fails, InterruptedIOException when cancelled
	 */
	private String download(Intent request, String fromUri, File partFile) throws IOException {
		HttpURLConnection conn = (HttpURLConnection)new URL(fromUri).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			String accept = request.getStringExtra("com.telsarix.com.extra.ACCEPT_HEADER");
			if (accept != null && accept.length() > 0)
				conn.setRequestProperty("Accept", accept);
			if (cancelled.contains(fromUri))
				throw new InterruptedIOException("Cancelled");

			/* refuse failed answers and unacceptable content types */
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300)
				return "HTTP " + code + " " + conn.getResponseMessage();
			String contentType = conn.getContentType();
			ArrayList<String> refused = request.getStringArrayListExtra("com.telsarix.com.extra.UNACCEPTABLE_MIME_TYPES");
			if (contentType != null && refused != null) {
				// Parameters such as "; charset=utf-8" are ignored. Example: "Text/HTML; charset=utf-8"
				// matches "text/html".
				String mimeType = contentType.split(";")[0].trim();
				for (String type : refused) {
					if (type.equalsIgnoreCase(mimeType))
						return "Unacceptable content type " + mimeType;
				}
			}

			/* copy the body, TOTAL_BYTES is 0 when the length is unknown */
			long total = Math.max(conn.getContentLengthLong(), 0);
			long done = 0;
			long lastProgress = 0;
			byte[] buffer = new byte[16384];
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
				for (int count; (count = in.read(buffer)) > 0; ) {
					if (cancelled.contains(fromUri))
						throw new InterruptedIOException("Cancelled");
					out.write(buffer, 0, count);
					done += count;
					long now = System.currentTimeMillis();
					if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
						lastProgress = now;
						broadcast(result("PROGRESS", request)
								.putExtra("com.telsarix.com.extra.PROGRESS_BYTES", done)
								.putExtra("com.telsarix.com.extra.TOTAL_BYTES", total));
					}
				}
			}
			if (cancelled.contains(fromUri))
				throw new InterruptedIOException("Cancelled");
			return null;
		}
		finally {
			conn.disconnect();
		}
	}

	/***
	 * Build a broadcast carrying the request's extras
	 * @param what the broadcast's last part, e.g. "DOWNLOADED"
	 * @param request the request
	 * @return the broadcast intent
	 */
	private static Intent result(String what, Intent request) {
		Intent intent = new Intent(BROADCAST + what);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return intent;
	}

	/***
	 * Send a local broadcast
	 * @param intent the broadcast
	 */
	private void broadcast(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
