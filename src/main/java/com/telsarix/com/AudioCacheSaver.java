package com.telsarix.com;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * IntentService that writes the map registered under FILENAME (AudioCacheService.getCacheMap) to
 * the app's file of that name, and broadcasts SAVED, CANCELLED or ERROR with the request's extras.
 * It is started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {

	/* id of the saver's foreground notification */
	private static final int NOTIFICATION_ID = 0x0ac5a001;

	/**
	 * Create the service with its worker thread's name.
	 */
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/***
	 * Build the notification of a cache service running in the foreground, on the "audio_cache"
	 * channel that AudioCacheService creates
	 * @param context the service
	 * @return the notification
	 */
	static Notification foregroundNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setCategory(Notification.CATEGORY_SERVICE)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// A service started with startForegroundService must call startForeground soon.
		startForeground(NOTIFICATION_ID, foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String filename = intent.getStringExtra("com.telsarix.com.extra.FILENAME");
		String result;
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		if (map == null)
			result = "ERROR";
		else {
			try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
				map.write(out);
				result = "SAVED";
			}
			catch (InterruptedIOException x) {
				result = "CANCELLED";
			}
			catch (Exception x) {
				// A bad filename or a write failure.
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.telsarix.com.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
