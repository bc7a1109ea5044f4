/*
 * Mutable record of one track's cache state: download flag, status, stored path, progress and
 * resume position. A new entry is not cached, has status NONE, an empty path and zeros.
 */
package com.mivorio.dev445584.app458852;

/**
 * A track's entry in the audio cache.
 */
public class CacheItem {

	enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED }

	private static final CacheItem EMPTY = new CacheItem();

	/** The file is downloaded. */
	boolean cached;
	Status status = Status.NONE;
	String path = "";
	/** Download progress in percent. */
	int progress;
	/** Where playback resumes, in ms. */
	int position;

	/** A shared neutral entry; never written to. */
	static CacheItem empty() {
		return EMPTY;
	}
}
