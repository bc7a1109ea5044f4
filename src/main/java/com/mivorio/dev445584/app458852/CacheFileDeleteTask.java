/*
 * Deletes the file at the first path on a worker thread and hands File.delete's result to the
 * callback on the main thread. false covers a missing file as well as a failed delete.
 */
package com.mivorio.dev445584.app458852;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file in the background and reports on the main thread.
 */
public class CacheFileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface DeleteCallback {
		void onResult(boolean deleted);
	}

	private final DeleteCallback callback;

	CacheFileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onResult(deleted);
	}
}
