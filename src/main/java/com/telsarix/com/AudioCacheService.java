package com.telsarix.com;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This foreground service owns the active cache map and the static per-file map registry. It
 * coordinates the loader, saver, downloader and updater services through local broadcasts.
 */
public class AudioCacheService  extends Service implements AudioCacheApi {

	/* registered cache maps keyed by filename */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * These are null while unregistered. onCreate registers only null ones, and onDestroy nulls
	 * them again.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/* LocalBroadcastManager is used to send broadcasts to the client */
	LocalBroadcastManager broadcastManager;

	/* notification manager is used for the ongoing notification from the service */
	private NotificationManager notificationManager;

	/* notification builder is used for the ongoing notification from the service */
	private NotificationCompat.Builder notificationBuilder;

	/* filename of the selected cache map */
	String currentFilename = "";

	/* file being saved - we should not allow multiple saves for same file */
    private String savingFilename;

    /* urls being downloaded - we should not allow duplicate downloads of the same url */
    private Set<String> pendingDownloads;

	/* listener for map delete results */
	private AudioCacheMap.DeleteResultListener mapListener =
			new AudioCacheMap.DeleteResultListener() {
		// Field initialisers run in declaration order, so this listener already exists when the
		// cacheMap field below is built with it. If cacheMap were declared above it, the map would
		// receive null.
		@Override
				public final void onDeleteResult(String fromUri, String toPath, boolean result) {
					if (result)
						broadcastDeleted(fromUri, toPath);
					else
						broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
				}
	};

	/* the map containing the cached files */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	/* file being loaded */
	private String loadingFilename;

	/* file to load when no longer saving */
	private String queuedFilename = "";

	/* time we last saved the active cache map */
	private long lastSaveTime;

	/* time the running save started; changes after it are not counted as saved */
	private long savingStartTime;

	/* time of last activity that changed the active cache map */
	private long lastActivityTime;

	/* consumer listener for status changes */
	private AudioCacheApi.StatusListener statusListener;

	/* listener for changes to cache items - redistribute to any registered consumer listener */
	private AudioCacheApi.StatusListener serviceListener = new AudioCacheApi.StatusListener() {
		// Every status change marks the map dirty for isDirty.
		@Override
				public final void onStatusChanged(String fromUri, CacheItem.CacheState newStatus) {

					/* remember last activity time */
					lastActivityTime = System.currentTimeMillis();

					/* broadcast change */
					Intent intent = new Intent();
					intent.setAction("com.telsarix.com.AudioCache.broadcast.STATUS_CHANGE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is sent as the enum constant's name.
					intent.putExtra("com.telsarix.com.extra.STATUS", newStatus.name());
					intent.putExtra("com.telsarix.com.extra.FILE", fromUri);
					broadcastManager.sendBroadcast(intent);

					/* pass the change on to any consumer listener */
					if (statusListener != null)
						statusListener.onStatusChanged(fromUri, newStatus);
				}
	};

    /* number of active downloads - we can clear the notification when this gets to zero */
    private int activeDownloads = 0;


	/***
	 * Broadcast downloaded message to all listeners
	 * @param fromUri url of cached item
	 * @param toPath local path of cached item
	 */
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.telsarix.com.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telsarix.com.extra.FROM_URI", fromUri);
		intent.putExtra("com.telsarix.com.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/***
	 * Broadcast error message to all listeners
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.telsarix.com.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// A generic error carries an empty FILE extra.
		intent.putExtra("com.telsarix.com.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/***
	 * Broadcast error message to all listeners
	 */
	final void broadcastErrorMessage(String file, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.telsarix.com.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telsarix.com.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.telsarix.com.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}

	/***
	 * Broadcast loaded message to all listeners
	 * @param loadedFilename the file that was loaded
	 */
	final void broadcastLoaded(String loadedFilename) {
		Intent intent = new Intent();
		intent.setAction("com.telsarix.com.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telsarix.com.extra.FILENAME", loadedFilename);
		broadcastManager.sendBroadcast(intent);
	}

	/***
	 * Broadcast cancelled message to all listeners
	 * @param cancelledFilename the file that was cancelled
	 */
	final void broadcastCancelled(String cancelledFilename) {
		Intent intent = new Intent();
		intent.setAction("com.telsarix.com.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telsarix.com.extra.FILENAME", cancelledFilename);
		broadcastManager.sendBroadcast(intent);
	}

	/***
	 * Broadcast deleted message to all listeners
	 * @param deletedUri the uri of the deleted item
	 * @param deletedPath the path of the deleted item
	 */
	final void broadcastDeleted(String deletedUri, String deletedPath) {
		Intent intent = new Intent();
		intent.setAction("com.telsarix.com.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telsarix.com.extra.FROM_URI", deletedUri);
		intent.putExtra("com.telsarix.com.extra.TO_PATH", deletedPath);
		broadcastManager.sendBroadcast(intent);
	}

	/***
	 * Start an ongoing load operation to load the cache from the shared preferences
	 * @param filename - the name of the file that keys the preferences
	 */
	final void startLoad(String filename) {
		// A file that is already loading is not started again. loadingFilename is cleared by the
		// loader receiver on LOADED for the current file, CANCELLED or ERROR, and also in onCreate
		// and onDestroy.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {

			/* create a loader intent */
			Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.telsarix.com.extra.FILENAME", filename);

			/* we are loading this new file */
			loadingFilename = filename;

			/* start the loading service */
            AudioCacheService.this.startService(loaderIntent);

			/* only queue one */
			if (filename.equals(queuedFilename))
				queuedFilename = "";
		}
	}

	/***
	 * Start a save of the selected cache map if it changed since the last save
	 */
	private void saveIfDirty() {
		if (isDirty()) {
			startSave(currentFilename, cacheMap);
		}
	}

	/***
	 * Start an ongoing save operation to save the cache in the shared preferences
	 * @param filename the filename that keys the shared preferences
	 * @param cacheMap the cache map to save to shared preferences
	 */
	private void startSave(String filename, AudioCacheMap cacheMap) {
		// At most one save per filename runs at a time. savingFilename is set here and cleared
		// only by the saver receiver or onDestroy. It is reset to "" rather than null, and an
		// empty filename never gets past this check.
		if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
			/* create a saver intent */
			Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			// The saver intent carries only the filename, so the map is put in the static registry
			// under that name before the saver starts.
			registerCacheMap(filename, cacheMap);
			saverIntent.putExtra("com.telsarix.com.extra.FILENAME", filename);

			/* we are saving this new file */
			savingFilename = filename;
			savingStartTime = System.currentTimeMillis();

            // On API 26 and later, a service started this way has to call startForeground soon
            // after it starts.
            ContextCompat.startForegroundService(this, saverIntent);
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new LocalBinder wrapping this service.
		return new LocalBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes later binds call onRebind.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();


		/* create the local broadcast manager */
		broadcastManager = LocalBroadcastManager.getInstance(this);

		/* get the notification manager service */
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		/* create the notification channel if necessary */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence channelName = getString(R.string.audio_manager_notification_channel);
			// The id "audio_cache" must match the channel id given to the notification builder.
			// Low importance means no sound.
			NotificationChannel channel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// create a default cache map
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(mapListener);
		// Routing status changes through serviceListener updates lastActivityTime and rebroadcasts
		// each change.
		cacheMap.statusListener = serviceListener;

		/* create a receiver for cache downloads so we can keep our local cache up to date */
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telsarix.com.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.telsarix.com.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.telsarix.com.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.telsarix.com.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.telsarix.com.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();

			/* register a listener to FileDownloader events */
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		/* create a receiver for cache saves so we can keep our local cache up to date */
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telsarix.com.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.telsarix.com.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.telsarix.com.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();

			/* register a listener to AudioCacheSaver events */
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFilename = "";
			}
		}

		/* create a receiver for cache loads so we can keep our local cache up to date */
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telsarix.com.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.telsarix.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.telsarix.com.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.telsarix.com.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();

			/* register a listener to AudioCacheLoader events */
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}

		/* create a receiver for cache updates so we can add cached files */
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telsarix.com.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.telsarix.com.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.telsarix.com.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();

			/* register a listener to AudioCacheUpdater events */
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// The receivers are removed before the save below. This instance therefore never gets that
		// save's SAVED result, and lastSaveTime does not change.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		/* save the cache to the file */
		saveIfDirty();

		/* untie and dereference the active cache map */
		if (cacheMap != null) {
			// The map may remain in the static registry after this service is gone. Detaching the
			// listeners stops it from calling back into a destroyed service.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

    /***
     * Add a url to the pending downloads list
     * @param fromUri url of the item to be downloaded
     */
    private void addPending(String fromUri) {
        // The set is nulled whenever it becomes empty, so every access checks for null first.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

	/***
	 * Return the notification builder, creating, initializing, and storing it if necessary
	 * @return a notification builder
	 */
	private NotificationCompat.Builder getNotificationBuilder() {

		/* create and store the notification builder if necessary */
		if (notificationBuilder == null) {

            /* create the notification builder */
			notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(android.app.Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
		}

		/* return the notification builder */
		return notificationBuilder;
	}



	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		/* handle intent actions */
		String action = intent.getAction();
		// START and SET_ITEM do nothing beyond what onCreate already did.
		if (action.equals("com.telsarix.com.AudioCache.action.START")) {
		}
		else if (action.equals("com.telsarix.com.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.telsarix.com.extra.FILENAME");
			// An empty filename falls back to the selected one. If both are empty, startSave
			// ignores the request.
			if ((filename == null || filename.length() == 0) &&
					(currentFilename != null && currentFilename.length() > 0)) {
				filename = currentFilename;
			}

			/* save only if changed, when asked to */
			boolean changesOnly = intent.getBooleanExtra("com.telsarix.com.extra.ONLY_IF_CHANGED", false);
			// ONLY_IF_CHANGED defaults to false, which saves unconditionally.
			if (!changesOnly || isDirty())
				saveCache(filename);
		}
		else if (action.equals("com.telsarix.com.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.telsarix.com.extra.FILENAME");
			if ((filename == null || filename.length() == 0) &&
					(currentFilename != null && currentFilename.length() > 0)) {
				filename = currentFilename;
			}
			startLoad(filename);
		}
		else if (action.equals("com.telsarix.com.AudioCache.action.SET_ITEM")) {
		}
		else if (action.equals("com.telsarix.com.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.telsarix.com.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.telsarix.com.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.telsarix.com.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.telsarix.com.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.telsarix.com.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.telsarix.com.extra.FROM_URI");
			deleteItem(fromUri);
		}

		// After being killed, the service restarts only for a new start command.
		return START_NOT_STICKY;
	}

	/***
	 * Save the cache using a save service - this is delayed and sent to the save service via an
	 * intent
	 * @param filename the name of the file to save the cache
	 */
	final void saveCache(String filename) {
		startSave(filename, cacheMap);
	}

    /***
     * Get the user specific cache map (used by the service and by clients for showing status)
     * @param filename filename of the cache map to retrieve
     * @return the registered cache map, or null if there is none
     */
	static public AudioCacheMap getCacheMap(String filename) {
		// The registry is null until the first registration, so lookups before that, or with an
		// empty name, return null.
		if (filename != null && filename.length() > 0 && cacheMaps != null)
			return cacheMaps.get(filename);
		else
			return null;
	}

    /***
     * Register the user specific cache map (used by the service and by clients for showing status)
     * @param filename filename of the cache map to register
     * @param cacheMap the cache map to register
     */
	public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
		// A null or empty filename is ignored. A null map removes the entry instead of storing it.
		if (filename != null && filename.length() > 0) {

			/* only instantiate if necessary */
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();

			/* set the cache map if given - remove otherwise */
			if (cacheMaps != null) {
				if (cacheMap != null)
					cacheMaps.put(filename, cacheMap);
				else
					cacheMaps.remove(filename);
			}
		}
		/* not good data, so can't register the cache map - ignore and do nothing */
	}

    /***
     * Select the cache map for a file, loading it via the load service if it is not registered
     * @param filename the name of the file of the cache (and we call this the active
     *                 cache map)
     * @param allowLoad true to merge the current cache map into the registered one
     */
	final void selectCache(String filename, boolean allowLoad) {

		/* get the global cache map (if exists) for this cache file and use it */
		AudioCacheMap globalCacheMap = getCacheMap(filename);

		/* no global cache map, so need to load it */
		if (globalCacheMap == null) {
			/* select a fresh cache map */
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = serviceListener;
			// The empty map is registered at once, so getCacheMap returns it while the loader
			// runs. When LOADED for this file arrives, selectCache runs again with allowLoad true.
			// If the registry then holds a different map, this one is merged into it.
			registerCacheMap(filename, cacheMap);

			/* and load up the cache map */
			startLoad(filename);
		}

		/* got a global cache map */
		else {
			// A map taken from the registry may carry listeners from another service instance, or
			// none at all. Its listeners are pointed back at this service.
			globalCacheMap.deleteListener = mapListener;
			globalCacheMap.statusListener = serviceListener;

			/* only if the cache map is different and the merge is allowed, do we do the merge */
			if (allowLoad && cacheMap != null && globalCacheMap != cacheMap)
				globalCacheMap.merge(cacheMap);

			/* select the global cache map */
			cacheMap = globalCacheMap;
		}

		/* remember the newly selected filename */
		currentFilename = filename;
	}


    /***
     * Enqueue caching of an item
     * @param fromUri url of the item to be cached
     * @param overwrite true to overwrite existing cache file
     * @param autoplay true if autoplay after cached
     * @param autoplayIntent intent to issue for auto-playing the cached item
     * @return true if successfully queued
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        /* check if already pending download of this url */
        if (isPending(fromUri))
            return true;

        /* only if the cache map is initialized do we do this */
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

            /* provide cached item info instead of downloading file if allowable */
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String toPath = cacheMap.getPath(fromUri);
                File cachedFile = new File(toPath);
                if (cachedFile.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.telsarix.com.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.telsarix.com.extra.FROM_URI", fromUri);
                    intent.putExtra("com.telsarix.com.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            /* only download if downloading is allowed */
            if (DownloadPolicy.isDownloadAllowed()) {

                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                // recursively create audio cache directory if not exists
                File file = new File(cacheMap.getDirectory());
                file.mkdirs();

                // create temp filename
                String tempPath = cacheMap.getTempPath(fromUri);
                // The entry's path is set to the temp path, and that path is what goes into
                // TO_PATH below.
                cacheMap.setPath(fromUri, tempPath);

                // start the service - start downloading immediately
                Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloaderIntent.putExtra("com.telsarix.com.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.telsarix.com.extra.TO_PATH", cacheMap.getPath(fromUri));
                downloaderIntent.putExtra("com.telsarix.com.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.telsarix.com.extra.AUTOPLAY", autoplay);
                // The receiver compares this tag with currentFilename to decide whether the result
                // belongs to the selected map.
                downloaderIntent.putExtra("com.telsarix.com.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloaderIntent.putExtra("com.telsarix.com.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloaderIntent.putExtra("com.telsarix.com.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader always receives false. The overwrite argument only skips the
                // cache-hit shortcut above.
                downloaderIntent.putExtra("com.telsarix.com.extra.OVERWRITE", false);

                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.telsarix.com.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                /* start a foreground service to ensure this is a foreground download */
                android.app.Notification notification =
                        getNotificationBuilder()
                                .setContentText("")
                                .build();
                // Each terminal DOWNLOADED, CANCELLED or ERROR result counted for the URL decrements
                // this. At zero the service saves and leaves the foreground.
                activeDownloads++;
                // Progress updates use the same notification id, so they replace this notification
                // rather than adding new ones.
                startForeground(R.id.audio_download_notification, notification);
                startService(downloaderIntent);
                // The URL is recorded only after the downloader has been started. isPending at the
                // top then returns true for any repeat request, without queueing again.
                addPending(fromUri);

                return true;
            }
        }

        // we didn't queue in any of the cases we attempted, so return false
        return false;
    }

	/***
	 * Start an ongoing delete operation to delete the contents of the active cache
     *
     * @param fromUri url of the item to be deleted
	 */
	public final boolean deleteItem(String fromUri) {
		// Deleting requires DownloadPolicy to allow downloads. It returns false for an empty or
		// uncached URL. A cached item with an empty path returns true and nothing changes.
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
		    if (DownloadPolicy.isDownloadAllowed()) {
			    if (cacheMap.isCached(fromUri)) {
			        final String path = cacheMap.getPath(fromUri);
			        if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists())
                        {
						    // The file is deleted asynchronously. Only a successful delete unpins
						    // the item, resets it to READY and broadcasts the deletion.
						    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
							    @Override
							    public void onDeleteComplete(boolean result) {
								    if (result) {
										cacheMap.setPinned(fromUri, false);
									    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
									    broadcastDeleted(fromUri, path);
								    }
								    else
									    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
							    }
						    });
						    fileDeleteTask.execute(path);
						    return true;
                        }
                        else {
							// The file is already gone from disk, so the state is reset without
							// any broadcast.
							cacheMap.setPinned(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
			    }
		    }
		}
		return false;
	}

    /***
     * Get item metadata
     * @param fromUri uri of item
     * @return metadata
     */
    public final CacheItem getItem(String fromUri) {
        // With no map, an empty item is returned rather than null.
        if (cacheMap != null)
            return cacheMap.getItem(fromUri);
        else
            return CacheItem.empty();
    }

    /***
     * Check for existence of item
     * @param fromUri uri of item
     * @return true if exists
     */
    public final boolean hasItem(String fromUri) {
        if (cacheMap != null)
            return cacheMap.contains(fromUri);
        else
            return false;
    }

    /**
     * A plain download request, with no overwrite and no autoplay.
     */
    public final boolean requestDownload(String fromUri) {

        if (enqueueDownload(fromUri, false, false, null)) {
            return true;
        } else {
            return false;
        }
    }


    public final boolean isItemCached(String fromUri) {
        if (cacheMap != null)
            return cacheMap.isCached(fromUri);
        else
            return false;
    }


	public final String getItemPath(String fromUri) {
		// With no map, an empty path is returned rather than null.
		return cacheMap != null ? cacheMap.getPath(fromUri) : "";
	}


	public final void setItemStatus(String fromUri, CacheItem.CacheState status) {
		if (cacheMap != null)
			cacheMap.setStatus(fromUri, status);
	}


    public final void setItemPinned(String fromUri, boolean pinned) {
		if (cacheMap != null)
		    cacheMap.setPinned(fromUri, pinned);
	}


	public final void setItemProgress(String fromUri, int progress) {
		if (cacheMap != null)
			cacheMap.setProgress(fromUri, progress);
	}


	public final void setAvailable(String fromUri, boolean available) {
		if (cacheMap != null)
			cacheMap.setAvailable(fromUri, available);
	}


	public final void setPosition(String fromUri, int position) {
		if (cacheMap != null)
			cacheMap.setPosition(fromUri, position);
	}


    final boolean isPending(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }


    /***
     * Return true if the cache map has been modified since last save
     * @return true if changes have occured since save
     */
	private boolean isDirty() {
		// Dirty means a status change or load came after the start of the last confirmed save.
		// Example: activity at 5000 and a save started at 4000 gives true. lastSaveTime moves only
		// when SAVED arrives, so the map stays dirty while a save is still running.
		return lastActivityTime > lastSaveTime;
	}

	/***
	 * A class to handle broadcasts from the downloader (e.g. complete, progress, etc.)
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra("com.telsarix.com.extra.AUDIO_CACHE_FILENAME");
			// Each download is tagged with the cache filename that was current when it was queued.
			// If the selection has changed since then, the result still updates the active map
			// only when that map contains the URL.
			boolean inSelectedFeed = (audioCacheFilename != null &&
                    audioCacheFilename.equals(currentFilename));

			/* handle status message of start download */
			if ("com.telsarix.com.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.telsarix.com.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						(inSelectedFeed || cacheMap.contains(fromUri))) {
					String toPath = intent.getStringExtra("com.telsarix.com.extra.TO_PATH");

					/* set the status to downloading and broadcast change */
					cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // The URL is added again in case the download was not queued through
                    // enqueueDownload. A set ignores the duplicate.
                    addPending(fromUri);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.telsarix.com.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.telsarix.com.extra.FROM_URI", fromUri);
					downloadingIntent.putExtra("com.telsarix.com.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(downloadingIntent);
				}
			}

			/* handle complete message of successful download - can only occur once */
			if ("com.telsarix.com.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.telsarix.com.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
                    if (inSelectedFeed || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.telsarix.com.extra.TO_PATH");

                        /* set the status to cached and broadcast change */
						cacheMap.setPinned(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // autoplay
                        boolean isAutoPlay = intent.getBooleanExtra("com.telsarix.com.extra.AUTOPLAY", false);
                        if (isAutoPlay) {
                            PendingIntent autoPlayIntent =
                                    intent.getParcelableExtra("com.telsarix.com.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                }
                                catch (PendingIntent.CanceledException x) {

                                }
                            }
                        }

                        /* decrement only for downloads of the selected cache map or pending here */
                        boolean globalDecrement = inSelectedFeed || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        /* decrement active downloads, and if zero, save and stop foreground */
                        if (globalDecrement) {
							activeDownloads--;
							// The count is clamped at zero so stray results cannot push it
							// negative. The final save starts before the notification is removed.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
                                saveIfDirty();
                                stopForeground(true);
                            }
						}
					}

                    /* not in the selected cache map, so hand the result to the updater service */
                    if (!inSelectedFeed) {
                        String feedPath = intent.getStringExtra("com.telsarix.com.extra.TO_PATH");
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                feedPath != null && feedPath.length() > 0) {
                            Intent updaterIntent =
                                    new Intent("com.telsarix.com.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                            AudioCacheService.this.getApplicationContext(),
                                            AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.telsarix.com.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.telsarix.com.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.telsarix.com.extra.PATH", feedPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
				}
			}

			/* handle progress message */
			else if ("com.telsarix.com.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.telsarix.com.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						(inSelectedFeed || cacheMap.contains(fromUri))) {
					// Missing byte counts default to 0.
					long progress = intent.getLongExtra("com.telsarix.com.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.telsarix.com.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.telsarix.com.extra.TO_PATH");

					/* generate filename from the path */
					String filename = "";
					if (path != null) {
						filename = path;
						// The part after the last '/' is taken, falling back to '\' only when
						// there is no '/'. Example: "/a/b/ep1.mp3" gives "ep1.mp3". A path with no
						// separator is used whole.
						int pathSeparatorIndex = filename.lastIndexOf('/');
						if (pathSeparatorIndex < 0)
							pathSeparatorIndex = filename.lastIndexOf('\\');
						if (pathSeparatorIndex >= 0)
							filename = filename.substring(pathSeparatorIndex + 1);
					}

					/* generate a notification with progress and pass as the extra */
					Notification notification =
                            getNotificationBuilder()
                                    .setContentText(filename)
									.setProgress((int)total, (int)progress, false)
                                    .build();
					// This reuses the foreground notification's id, so the progress shows in place
					// of it.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			/* handle cancelled message */
			else if ("com.telsarix.com.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.telsarix.com.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						(inSelectedFeed || cacheMap.contains(fromUri))) {

					/* set the status to cancelled and broadcast change */
					cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

					/* decrement only for downloads of the selected cache map or pending here */
					boolean globalDecrement = inSelectedFeed || isPending(fromUri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

					/* decrement active downloads, and if zero, save and stop foreground */
					if (globalDecrement) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
                            saveIfDirty();
							stopForeground(true);
						}
					}
				}
			}

			/* handle error message */
			else if ("com.telsarix.com.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.telsarix.com.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						(inSelectedFeed || cacheMap.contains(fromUri))) {

					/* set status to error and broadcast change */
					cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
					String errorMessage = intent.getStringExtra("com.telsarix.com.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.telsarix.com.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.telsarix.com.extra.ERROR_MESSAGE", errorMessage);
						errorIntent.putExtra("com.telsarix.com.extra.FILE", fromUri);
						broadcastManager.sendBroadcast(errorIntent);
					}
					else
						broadcastError();

                    /* decrement only for downloads of the selected cache map or pending here */
                    boolean globalDecrement = inSelectedFeed || isPending(fromUri);
					if (globalDecrement) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        /* decrement active downloads, and if zero, save and stop foreground */
                        activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
                            saveIfDirty();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/***
	 * A class to handle broadcasts from the audio cache saver (e.g. SAVED notifications)
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			/* handle status message of save complete */
			if ("com.telsarix.com.AudioCacheSaver.broadcast.SAVED".equals(action)) {

				/* get the filename and if it matches what we are saving, post notification */
				String filename = intent.getStringExtra("com.telsarix.com.extra.FILENAME");
				// Results for any file other than the one being saved are ignored.
				if (filename != null && filename.equals(savingFilename)) {
					lastSaveTime = savingStartTime;
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.telsarix.com.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.telsarix.com.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);

					/* we are no longer saving this cache file */
					savingFilename = "";

					/* if we have a load queued, execute it now */
					if (queuedFilename != null && queuedFilename.length() > 0) {
						// Whether the save succeeds, is cancelled or fails, any queued load starts
						// only after it ends.
						startLoad(queuedFilename);
						queuedFilename = "";
					}
				}
			}

			/* handle cancelled message */
			else if ("com.telsarix.com.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

				/* get the filename and if it matches what we are saving, post notification */
				String filename = intent.getStringExtra("com.telsarix.com.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);

					/* we are no longer saving this cache file */
					savingFilename = "";

					/* if we have a load queued, execute it now */
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoad(queuedFilename);
						queuedFilename = "";
					}
				}
			}

			/* handle error message */
			else if ("com.telsarix.com.AudioCacheSaver.broadcast.ERROR".equals(action)) {

				/* get the filename and if it matches what we are saving, post notification */
				String filename = intent.getStringExtra("com.telsarix.com.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();

					/* we are not saving this cache file */
					savingFilename = "";

					/* if we have a load queued, execute it now */
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoad(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/***
	 * A class to handle broadcasts from the audio cache loader (e.g. LOADED notifications)
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

            /* handle status message of load complete */
            if ("com.telsarix.com.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                /* get the filename of the loaded cache */
                String filename = intent.getStringExtra("com.telsarix.com.extra.FILENAME");

                /* if this is a background merge and delete, just update the global
                map with the loaded cache and ignore other details */
                if (intent.getBooleanExtra("com.telsarix.com.extra.MERGE_AND_DELETE", false)) {
                    // A background merge-and-delete only applies to a loaded file other than the
                    // current one. Example: the current file is B and the loaded file is A. A's
                    // map absorbs B's items, becomes the active map and is registered under B. A's
                    // preference file is then deleted, A is marked not found, and A is dropped
                    // from the registry.
                    boolean didMergeAndDelete = false;
                    if (filename != null && filename.length() > 0 &&
                            !filename.equals(currentFilename)) {
                        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                        if (map != null) {

							/* perform merge */
                            map.deleteListener = mapListener;
                            map.statusListener = serviceListener;
                            if (map != cacheMap && cacheMap != null)
                                map.merge(cacheMap);
                            cacheMap = map;
                            registerCacheMap(currentFilename, cacheMap);

							/* delete the file */
							File file = getFileStreamPath(filename);
							final String path = file.getAbsolutePath();
							if (file.exists()) {
								FileDeleteTask fileDeleteTask = new FileDeleteTask(
										new FileDeleteTask.FileDeleteCallback() {
											@Override
											public void onDeleteComplete(boolean result) {
											}
										});
								fileDeleteTask.execute(path);
							}
							markNotFound(AudioCacheService.this, filename);
							if (filename != null && filename.length() > 0 && cacheMaps != null)
								cacheMaps.remove(filename);
							didMergeAndDelete = true;
                        }
                    }

					/* broadcast that we did load & delete in the background */
					if (didMergeAndDelete) {
						// Marking activity makes isDirty true, so the next saveIfDirty writes the
						// merged map under the current filename.
						lastActivityTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
                }

				else {

					/* not a background load and delete, so handle as normal */
                    if (filename != null && filename.length() > 0 && filename.equals(currentFilename)) {

                        // A load that finishes after the selection has changed is ignored here.
                        selectCache(filename, true);
                        if (filename.equals(queuedFilename))
                            queuedFilename = "";
                        // Marking activity makes the loaded (and possibly merged) map dirty, so
                        // the next saveIfDirty writes it.
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        /* we are no longer loading this cache file */
                        loadingFilename = "";
                    }
                }
            }

			/* handle cancelled message */
			else if ("com.telsarix.com.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

				/* get the filename and if it matches what we are loading, post notification */
				String filename = intent.getStringExtra("com.telsarix.com.extra.FILENAME");
				// Only the load in progress is reported. A stale cancellation is ignored.
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);

					/* we are not loading this cache file */
					loadingFilename = "";
				}
			}

			/* handle file not found message (is same as error otherwise) */
			else if ("com.telsarix.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ||
					"com.telsarix.com.AudioCacheLoader.broadcast.ERROR".equals(action)) {

				/* get the filename and if it matches what we are loading, post notification */
				String filename = intent.getStringExtra("com.telsarix.com.extra.FILENAME");

				/* if this is a background merge and delete, only a missing file is recorded */
				if (intent.getBooleanExtra("com.telsarix.com.extra.MERGE_AND_DELETE", false)) {

					/* mark the cache file as not found */
					if ("com.telsarix.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
						markNotFound(AudioCacheService.this, filename);

					/* errors of background merges are not broadcast */
				}

				else {

					/* not a background load and delete, so handle as normal */
					if (filename != null && filename.equals(loadingFilename)) {
						// Errors and missing files are broadcast only for a normal load of the
						// file currently loading.
						broadcastError();

						/* we are not loading this cache file */
						loadingFilename = "";
					}
				}
			}
		}
	}

	/***
	 * A class to handle broadcasts from the audio cache updater (e.g. SAVED notifications)
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			/* handle status message of save complete */
			if ("com.telsarix.com.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

				/* get the key of the saved item */
				String fromUri = intent.getStringExtra("com.telsarix.com.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String toPath = intent.getStringExtra("com.telsarix.com.extra.PATH");

                    /* autoplay */
                    boolean isAutoPlay = intent.getBooleanExtra("com.telsarix.com.extra.AUTOPLAY", false);
                    // Results routed through the updater are autoplayed here, because the
                    // downloader receiver skips autoplay for other cache files.
                    if (isAutoPlay) {
                        PendingIntent autoPlayIntent =
                                intent.getParcelableExtra("com.telsarix.com.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            }
                            catch (PendingIntent.CanceledException x) {

                            }
                        }
                    }

					/* we check the pending list (and remove if necessary) rather than
					checking the cache map for this entry */
					if (isPending(fromUri)) {

						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(fromUri, toPath);

						/* decrement active downloads, and if zero, save and stop foreground */
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfDirty();
                            stopForeground(true);
                        }
                    }
                    else {

						/* not pending here, so just broadcast the downloaded item */
						broadcastDownloaded(fromUri, toPath);
					}
                }
            }

			/* handle cancelled message */
			else if ("com.telsarix.com.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.telsarix.com.extra.KEY");
				if (fromUri != null && fromUri.length() > 0 &&
						isPending(fromUri)) {

                    if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

                    /* decrement active downloads, and if zero, save and stop foreground */
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfDirty();
						stopForeground(true);
					}
				}
			}

			/* handle error message */
			else if ("com.telsarix.com.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.telsarix.com.extra.KEY");
				if (fromUri != null && fromUri.length() > 0 &&
						isPending(fromUri)) {

					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					/* decrement active downloads, and if zero, save and stop foreground */
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfDirty();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * The stored flag defaults to false. filename must not be null, since length() is called on
	 * it.
	 */
	static boolean isNotFound(Context context, String filename) {
		boolean notFound = false;
		if (filename.length() > 0) {
			SharedPreferences sharedPreferences =
					context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPreferences != null)
				notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
		}
		return notFound;
	}

	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences sharedPreferences =
					context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					// Flags live in the "AudioCacheService" preferences under "notfound_" plus the
					// filename. apply writes asynchronously.
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
}
