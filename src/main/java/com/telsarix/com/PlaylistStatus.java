package com.telsarix.com;

/**
 * The status of Audio543395_PlaylistManager. The manager stores its name in its preferences and
 * sends it in the STATUS extra of its broadcasts, so renaming a constant breaks stored values.
 */
public enum PlaylistStatus {
	/* nothing recorded yet */
	UNKNOWN,
	/* a LOAD is running */
	LOADING,
	/* the saved list was loaded and is not older than the max age */
	FRESH,
	/* the saved list is older than the max age (or dated in the future) */
	STALE,
	/* no saved list of that name */
	NOT_FOUND,
	/* the LOAD failed: no file name, an I/O error or a malformed file */
	ERROR_LOADING,
	/* a CANCEL ended the LOAD */
	CANCELLED_LOADING,
	/* an EXPAND is running (it counts as loading and saving) */
	EXPANDING,
	/* the EXPAND built a new list */
	EXPANDED,
	/* the EXPAND had no list to start from or could not build the tracks */
	ERROR_EXPANDING,
	/* a CANCEL ended the EXPAND */
	CANCELLED_EXPANDING,
	/* a SAVE is running */
	SAVING,
	/* the list was written */
	SAVED,
	/* the SAVE had no list or file name, or failed to write */
	ERROR_SAVING
}
