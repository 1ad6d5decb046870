package com.telsarix.com;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * IntentService that records a finished download in a cache map other than the selected one.
 * Its action SET_DOWNLOADED marks KEY downloaded and pinned at PATH in the map of
 * AUDIO_CACHE_FILENAME (the registered map, else the one in the file, else a new one) and writes
 * that map to its file. It broadcasts SAVED, CANCELLED or ERROR with the request's extras. It is
 * started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

	/* id of the updater's foreground notification */
	private static final int NOTIFICATION_ID = 0x0ac5a002;

	/**
	 * Create the service with its worker thread's name.
	 */
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// A service started with startForegroundService must call startForeground soon.
		startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !"com.telsarix.com.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		String filename = intent.getStringExtra("com.telsarix.com.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.telsarix.com.extra.KEY");
		String path = intent.getStringExtra("com.telsarix.com.extra.PATH");
		String result;
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null && getFileStreamPath(filename).exists()) {
				try (InputStream in = openFileInput(filename)) {
					map = AudioCacheMap.read(in);
				}
			}
			if (map == null)
				map = new AudioCacheMap(null);
			map.setPath(key, path);
			map.setPinned(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
				map.write(out);
			}
			result = "SAVED";
		}
		catch (InterruptedIOException x) {
			result = "CANCELLED";
		}
		catch (Exception x) {
			// A null or bad filename, a read or write failure or a malformed file.
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.telsarix.com.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
