package com.telsarix.com;

/**
 * One entry of an audio cache map: the cached state of a remote audio file. The entry is keyed
 * by the file's URL, which also serves as its name (fileName).
 */
public class CacheItem {

	/**
	 * The cache and play states of an item.
	 */
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/* the URL of the item, which serves as its name */
	public String fileName = "";

	/* local path of the cached file, "" while there is none */
	public String path = "";

	/* the item's state */
	public CacheState state = CacheState.NONE;

	/* true while the file is kept in the cache (set when downloaded, cleared when freed) */
	public boolean pinned;

	/* true while the cached file was last seen on mounted storage */
	public boolean available;

	/* download progress in percent */
	public int progress;

	/* resume position in milliseconds */
	public int position;

	/**
	 * Create an item for a URL.
	 * @param fileName the URL of the item
	 */
	CacheItem(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Return a new item that stands for no item: no name, no path, state NONE.
	 * @return an empty item
	 */
	public static CacheItem empty() {
		return new CacheItem("");
	}
}
