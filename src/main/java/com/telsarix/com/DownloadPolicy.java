package com.telsarix.com;

import android.os.Environment;

/**
 * Decides whether the audio cache may download or free files.
 */
public final class DownloadPolicy {

	/* static members only */
	private DownloadPolicy() {
	}

	/***
	 * Downloads (and frees) are allowed only while external storage is mounted writable, since the
	 * cached files live there (AudioCacheMap.getDirectory).
	 * @return true if the external storage is mounted read-write
	 */
	public static boolean isDownloadAllowed() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
