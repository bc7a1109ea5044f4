/*
 * Runs on the IntentService worker thread: reads the file name and cache map from the intent,
 * writes the map through a DataOutputStream into that private file, then broadcasts SAVED or ERROR
 * to this package only. The broadcast carries the file name so a receiver can tell which save
 * ended.
 */
package com.mivorio.dev445584.app458852;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app-private FILENAME and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	private static final String P = "com.mivorio.dev445584.app458852.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(P + "extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra(P + "extra.AUDIO_CACHE");
		String result = "SAVED";
		try (DataOutputStream out = new DataOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
			map.writeTo(out);
		} catch (IOException | RuntimeException e) {
			result = "ERROR";
		}
		sendBroadcast(new Intent(P + "AudioCacheSaver.broadcast." + result).setPackage(getPackageName())
				.putExtra(P + "extra.FILENAME", filename));
	}
}
