/*
 * doInBackground fills title and trackInfo on a worker thread, and onPostExecute then reports on
 * the main thread, so a listener reading trackInfo there sees the finished values. Success means
 * the retriever read the source; a RuntimeException gives false, leaves title null and may leave
 * the tags partly filled.
 */
package com.mivorio.dev445584.app458852;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags embedded in an asset file through its descriptor, which it closes. The title
 * goes to the listener; the artist, album and year wait in trackInfo.
 */
public class LocalTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	private final RemoteTrackInfoTask.TrackInfoTaskListener listener;
	final TrackInfo trackInfo = new TrackInfo();
	private String title;

	LocalTrackInfoTask(RemoteTrackInfoTask.TrackInfoTaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(AssetFileDescriptor... fds) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
			// Left null when the file has no title, unlike the tags below.
			title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			trackInfo.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			trackInfo.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			trackInfo.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
			return true;
		} catch (RuntimeException e) {
			return false;
		} finally {
			try {
				// Runs on success and on failure, so the descriptor is always closed; an
				// IOException from close is only printed.
				retriever.release();
				fds[0].close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// An absent tag becomes "" rather than null.
		return value == null ? "" : value;
	}

	@Override
	protected void onPostExecute(Boolean succeeded) {
		listener.onTrackInfoRetrieved(title, null, succeeded);
	}

	@Override
	protected void onCancelled() {
		// Called instead of onPostExecute when the task is cancelled.
		listener.onGetTrackInfoCancelled();
	}
}
