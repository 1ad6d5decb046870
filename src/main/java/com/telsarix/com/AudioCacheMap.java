package com.telsarix.com;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The map of cached audio items, keyed by their URL. It reports each change of an item through
 * statusListener and each file it deletes through deleteListener. Its methods are synchronized,
 * since the activity's CacheSyncTask changes items from a background thread while the service
 * and the saver use the map on others.
 */
public class AudioCacheMap {

	/**
	 * Listener told of each file the map deleted.
	 */
	public interface DeleteResultListener {

		/**
		 * Called on the main thread after a delete ended.
		 * @param fromUri url of the item whose file was deleted
		 * @param toPath local path of the deleted file
		 * @param result true if the file was deleted
		 */
		void onDeleteResult(String fromUri, String toPath, boolean result);
	}

	/* a map standing for no map */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/* the cached files live in this folder of the app's external files folder */
	private static final String DIRECTORY = "Android/data/com.telsarix.com/files/audio_cache";

	/* listener for item changes */
	public AudioCacheApi.StatusListener statusListener;

	/* listener for files deleted by the map */
	public DeleteResultListener deleteListener;

	/* the items keyed by url, in insertion order */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	/**
	 * Create an empty map.
	 * @param deleteListener listener for files deleted by the map, may be null
	 */
	public AudioCacheMap(DeleteResultListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/***
	 * Take in the items of another map. An item of the other map replaces this map's item of the
	 * same url unless only this map's item is pinned. A pinned file of a replaced item is deleted
	 * when it lies at another path than its replacement.
	 * @param other the map to take the items from
	 */
	public synchronized void merge(AudioCacheMap other) {
		List<CacheItem> others;
		synchronized (other) {
			others = new ArrayList<>(other.items.values());
		}
		for (CacheItem item : others) {
			CacheItem mine = items.get(item.fileName);
			if (mine != null && mine.pinned && !item.pinned)
				continue;
			items.put(item.fileName, item);
			if (mine != null && mine.pinned && mine.path.length() > 0 && !mine.path.equals(item.path))
				deleteFile(mine.fileName, mine.path);
			changed(item);
		}
	}

	/***
	 * Delete a file off the main thread and report the result through deleteListener
	 * @param fromUri url of the item of the file
	 * @param path local path of the file
	 */
	private void deleteFile(final String fromUri, final String path) {
		new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
			@Override
			public void onDeleteComplete(boolean result) {
				DeleteResultListener listener = deleteListener;
				if (listener != null)
					listener.onDeleteResult(fromUri, path, result);
			}
		}).execute(path);
	}

	/***
	 * Tell statusListener of a change to an item
	 * @param item the changed item
	 */
	private void changed(CacheItem item) {
		AudioCacheApi.StatusListener listener = statusListener;
		if (listener != null)
			listener.onStatusChanged(item.fileName, item.state);
	}

	/***
	 * Find the item of a url
	 * @param fromUri url of the item
	 * @param create true to add a new item when there is none
	 * @return the item, or null when absent and not created
	 */
	private CacheItem find(String fromUri, boolean create) {
		if (fromUri == null || fromUri.length() == 0)
			return null;
		CacheItem item = items.get(fromUri);
		if (item == null && create) {
			item = new CacheItem(fromUri);
			items.put(fromUri, item);
		}
		return item;
	}

	/**
	 * @return true if the url's file is kept in the cache: the item is pinned and has a path
	 */
	public synchronized boolean isCached(String fromUri) {
		CacheItem item = find(fromUri, false);
		return item != null && item.pinned && item.path.length() > 0;
	}

	/**
	 * @return true if the map has an item for the url
	 */
	public synchronized boolean contains(String fromUri) {
		return find(fromUri, false) != null;
	}

	/**
	 * @return the url's item, or CacheItem.empty() when there is none
	 */
	public synchronized CacheItem getItem(String fromUri) {
		CacheItem item = find(fromUri, false);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * @return the url's state, NONE when there is no item
	 */
	public synchronized CacheItem.CacheState getState(String fromUri) {
		return getItem(fromUri).state;
	}

	/**
	 * @return the local path of the url's file, "" when there is none
	 */
	public synchronized String getPath(String fromUri) {
		return getItem(fromUri).path;
	}

	/***
	 * Set the local path of a url's file, adding the item if needed
	 * @param fromUri url of the item
	 * @param path local path of the file
	 */
	public synchronized void setPath(String fromUri, String path) {
		CacheItem item = find(fromUri, true);
		if (item != null && !item.path.equals(path)) {
			item.path = path;
			changed(item);
		}
	}

	/***
	 * Return the path a url's file is downloaded to: a name made of the url's hash and its last
	 * path segment, in getDirectory(). Example: "http://h/a/ep1.mp3" gives ".../5e1f2a3b_ep1.mp3".
	 * @param fromUri url of the item
	 * @return the local path for the url
	 */
	public String getTempPath(String fromUri) {
		String segment = Uri.parse(fromUri).getLastPathSegment();
		if (segment == null || segment.length() == 0)
			segment = "audio";
		segment = segment.replaceAll("[^A-Za-z0-9._-]", "_");
		if (segment.length() > 64)
			segment = segment.substring(segment.length() - 64);
		return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + segment).getPath();
	}

	/**
	 * The cache folder, audio_cache in the app's external files folder (the path that
	 * Context.getExternalFilesDir(null) gives), derived from the external storage directory
	 * since the map has no Context.
	 * @return the path of the folder of the cached files
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
	}

	/***
	 * Set the state of a url's item, adding the item if needed
	 * @param fromUri url of the item
	 * @param status the new state
	 */
	public synchronized void setStatus(String fromUri, CacheItem.CacheState status) {
		CacheItem item = find(fromUri, true);
		if (item != null && item.state != status) {
			item.state = status;
			changed(item);
		}
	}

	/***
	 * Pin or unpin the file of an existing item
	 * @param fromUri url of the item
	 * @param pinned true to keep the file in the cache
	 */
	public synchronized void setPinned(String fromUri, boolean pinned) {
		CacheItem item = find(fromUri, false);
		if (item != null && item.pinned != pinned) {
			item.pinned = pinned;
			changed(item);
		}
	}

	/***
	 * Set the download progress of an existing item
	 * @param fromUri url of the item
	 * @param progress progress in percent
	 */
	public synchronized void setProgress(String fromUri, int progress) {
		CacheItem item = find(fromUri, false);
		if (item != null && item.progress != progress) {
			item.progress = progress;
			changed(item);
		}
	}

	/***
	 * Flag whether the file of an existing item is available
	 * @param fromUri url of the item
	 * @param available true if the file is on mounted storage
	 */
	public synchronized void setAvailable(String fromUri, boolean available) {
		CacheItem item = find(fromUri, false);
		if (item != null && item.available != available) {
			item.available = available;
			changed(item);
		}
	}

	/***
	 * Set the resume position of an existing item
	 * @param fromUri url of the item
	 * @param position position in milliseconds
	 */
	public synchronized void setPosition(String fromUri, int position) {
		CacheItem item = find(fromUri, false);
		if (item != null && item.position != position) {
			item.position = position;
			changed(item);
		}
	}

	/***
	 * Write the items as JSON: {"items":[{"fileName":url,"path":..,"state":name,"pinned":..,
	 * "available":..,"progress":..,"position":..},...]}
	 * @param out the stream to write to, left open
	 */
	synchronized void write(OutputStream out) throws IOException, JSONException {
		JSONArray array = new JSONArray();
		for (CacheItem item : items.values()) {
			JSONObject json = new JSONObject();
			json.put("fileName", item.fileName);
			json.put("path", item.path);
			json.put("state", item.state.name());
			json.put("pinned", item.pinned);
			json.put("available", item.available);
			json.put("progress", item.progress);
			json.put("position", item.position);
			array.put(json);
		}
		out.write(new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/***
	 * Read a map written by write
	 * @param in the stream to read, left open
	 * @return a new map without listeners
	 */
	static AudioCacheMap read(InputStream in) throws IOException, JSONException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int count; (count = in.read(buffer)) > 0; )
			bytes.write(buffer, 0, count);
		JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
		AudioCacheMap map = new AudioCacheMap(null);
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.getJSONObject(i);
			CacheItem item = new CacheItem(json.getString("fileName"));
			item.path = json.getString("path");
			// An unknown state name throws IllegalArgumentException.
			item.state = CacheItem.CacheState.valueOf(json.getString("state"));
			item.pinned = json.getBoolean("pinned");
			item.available = json.getBoolean("available");
			item.progress = json.getInt("progress");
			item.position = json.getInt("position");
			map.items.put(item.fileName, item);
		}
		return map;
	}
}
