/*
 * Audio cache contract keyed by track URI. Callers read an entry's status, stored path and cached
 * flag, and update its progress, status, path and download flag by URI. buildPath places a URI's
 * file inside the cache directory; getPath returns only what was stored. Unknown URIs answer with
 * neutral values.
 */
package com.mivorio.dev445584.app458852;

/**
 * The audio cache: one entry per track URI, with its download status and file.
 */
public interface CacheBinding {

	/** The entry of the URI; CacheItem.empty() when there is none. */
	CacheItem getItem(String uri);

	/** The cache directory. */
	String getCachePath();

	/** Told of every status change; null detaches. */
	void setStatusListener(StatusListener listener);

	void setProgress(String uri, int progress);

	void setProgressAndStatus(String uri, int progress, CacheItem.Status status);

	boolean hasItem(String uri);

	void setStatus(String uri, CacheItem.Status status);

	void setPath(String uri, String path);

	void setDownloaded(String uri, boolean downloaded);

	boolean isCached(String uri);

	/** NONE when the URI is unknown. */
	CacheItem.Status getStatus(String uri);

	/** The stored file path; "" when there is none. */
	String getPath(String uri);

	String getFileName(String uri);

	/** The file path for the URI inside the cache directory. */
	String buildPath(String uri);
}
