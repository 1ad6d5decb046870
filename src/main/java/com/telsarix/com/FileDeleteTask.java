package com.telsarix.com;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells its callback on the main thread whether the
 * file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	/**
	 * Callback for the end of a delete.
	 */
	public interface FileDeleteCallback {

		/**
		 * Called on the main thread when the delete ended.
		 * @param result true if the file was deleted
		 */
		void onDeleteComplete(boolean result);
	}

	/* told of the result */
	private final FileDeleteCallback callback;

	/**
	 * Create a delete task.
	 * @param callback told of the result on the main thread
	 */
	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is deleted, as the callers pass one.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (callback != null)
			callback.onDeleteComplete(result);
	}
}
