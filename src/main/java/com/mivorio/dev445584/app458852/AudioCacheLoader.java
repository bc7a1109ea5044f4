/*
 * IntentService worker that reads an AudioCacheMap from the app-private file named by the FILENAME
 * extra and answers with a broadcast limited to this package. Parsing is left to
 * AudioCacheMap.readFrom.
 */
package com.mivorio.dev445584.app458852;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the cache map from the app-private FILENAME and broadcasts LOADED with it, or ERROR.
 */
public class AudioCacheLoader extends IntentService {

	private static final String P = "com.mivorio.dev445584.app458852.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(P + "extra.FILENAME");
		Intent result = new Intent(P + "AudioCacheLoader.broadcast.LOADED").setPackage(getPackageName())
				.putExtra(P + "extra.FILENAME", filename);
		try (DataInputStream in = new DataInputStream(openFileInput(filename))) {
			result.putExtra(P + "extra.AUDIO_CACHE", AudioCacheMap.readFrom(in));
		} catch (IOException | RuntimeException e) {
			// Only the action changes, so ERROR still carries the filename; RuntimeException also
			// covers an unknown status name.
			result.setAction(P + "AudioCacheLoader.broadcast.ERROR");
		}
		sendBroadcast(result);
	}
}
