package com.telsarix.com;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * IntentService that reads the cache map file FILENAME from the app's files, registers the map
 * with AudioCacheService.registerCacheMap under that name, and broadcasts LOADED, FILE_NOT_FOUND,
 * CANCELLED or ERROR with the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

	/**
	 * Create the service with its worker thread's name.
	 */
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String filename = intent.getStringExtra("com.telsarix.com.extra.FILENAME");
		String result;
		try {
			if (!getFileStreamPath(filename).exists())
				result = "FILE_NOT_FOUND";
			else {
				AudioCacheMap map;
				try (InputStream in = openFileInput(filename)) {
					map = AudioCacheMap.read(in);
				}
				// The map is registered before LOADED goes out, so the receiver finds it.
				AudioCacheService.registerCacheMap(filename, map);
				result = "LOADED";
			}
		}
		catch (InterruptedIOException x) {
			result = "CANCELLED";
		}
		catch (Exception x) {
			// A null or bad filename, a read failure or a malformed file.
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.telsarix.com.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
