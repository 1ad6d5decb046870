package com.telsarix.com;

/**
 * The audio cache as its consumers see it. AudioCacheService implements it.
 */
public interface AudioCacheApi {

	/**
	 * Listener told of each change to a cache item.
	 */
	interface StatusListener {

		/**
		 * Called after an item changed.
		 * @param fromUri url of the item
		 * @param newStatus the item's state after the change
		 */
		void onStatusChanged(String fromUri, CacheItem.CacheState newStatus);
	}
}
