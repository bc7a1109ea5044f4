/*
 * A callback interface taking a cache entry's URI and its new status.
 */
package com.mivorio.dev445584.app458852;

/**
 * Told when a cache entry's status changes.
 */
public interface StatusListener {
	void onStatusChanged(String uri, CacheItem.Status status);
}
