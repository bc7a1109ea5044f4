/*
 * Both checks defer to CacheStorage.isAvailable(), so downloads are allowed exactly when the cache
 * is usable.
 */
package com.mivorio.dev445584.app458852;

/**
 * Whether the audio cache can be used and downloads may start.
 */
public class NetworkState {

	static boolean isCacheUsable() {
		return CacheStorage.isAvailable();
	}

	static boolean isDownloadAllowed() {
		return isCacheUsable();
	}
}
