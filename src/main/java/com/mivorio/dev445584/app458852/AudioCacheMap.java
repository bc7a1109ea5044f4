/*
 * Holds one cache record per track URI, kept in first-use order: setters create records on demand,
 * getters never do. writeTo and readFrom share one binary form used both for the cache file
 * AudioCacheLoader reads and for Parcel transport. Only status changes reach the optional
 * listener.
 */
package com.mivorio.dev445584.app458852;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by track URI; tells its listener of every status change.
 */
public class AudioCacheMap implements CacheBinding, Parcelable {

	static final AudioCacheMap EMPTY_MAP = new AudioCacheMap();

	/**
	 * Insertion order is kept, so writeTo and readFrom preserve the order records were created.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	/**
	 * Null until setStatusListener is called; only setStatus reports to it.
	 */
	private StatusListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Every setter goes through here, so setting any field for an unknown URI adds a record and
	 * makes hasItem true.
	 */
	private CacheItem entry(String uri) {
		CacheItem item = items.get(uri);
		if (item == null)
			items.put(uri, item = new CacheItem());
		return item;
	}

	@Override
	public CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// Unknown URIs get CacheItem.empty() without being added, so the getters never grow the
		// map.
		return item == null ? CacheItem.empty() : item;
	}

	@Override
	public String getCachePath() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev445584.app458852/cache/audio").getPath();
	}

	@Override
	public void setStatusListener(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String uri, int progress) {
		entry(uri).progress = progress;
	}

	@Override
	public void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
		// Progress is stored first, so the listener, called from setStatus, already sees the new
		// progress.
		setProgress(uri, progress);
		setStatus(uri, status);
	}

	@Override
	public boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public void setStatus(String uri, CacheItem.Status status) {
		entry(uri).status = status;
		// Called on every setStatus, even when the status is unchanged.
		if (listener != null)
			listener.onStatusChanged(uri, status);
	}

	@Override
	public void setPath(String uri, String path) {
		entry(uri).path = path;
	}

	@Override
	public void setDownloaded(String uri, boolean downloaded) {
		entry(uri).cached = downloaded;
	}

	@Override
	public boolean isCached(String uri) {
		return getItem(uri).cached;
	}

	@Override
	public CacheItem.Status getStatus(String uri) {
		return getItem(uri).status;
	}

	@Override
	public String getPath(String uri) {
		return getItem(uri).path;
	}

	/**
	 * The URI's last path segment, made unique by the URI's hash.
	 */
	@Override
	public String getFileName(String uri) {
		String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return Integer.toHexString(uri.hashCode()) + "_" + name;
	}

	@Override
	public String buildPath(String uri) {
		return new File(getCachePath(), getFileName(uri)).getPath();
	}

	/** Writes the entries for AudioCacheSaver. */
	void writeTo(DataOutputStream out) throws IOException {
		// Format: count, then per entry URI, cached flag, status name, path, progress, position;
		// status and path must be non-null here.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			out.writeUTF(e.getKey());
			out.writeBoolean(e.getValue().cached);
			out.writeUTF(e.getValue().status.name());
			out.writeUTF(e.getValue().path);
			out.writeInt(e.getValue().progress);
			out.writeInt(e.getValue().position);
		}
	}

	/** Reads what writeTo wrote, for AudioCacheLoader. */
	static AudioCacheMap readFrom(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		// A count of zero or less gives an empty map; a repeated URI reuses its record, so its
		// later values win.
		for (int n = in.readInt(); n > 0; n--) {
			CacheItem item = map.entry(in.readUTF());
			item.cached = in.readBoolean();
			// An unknown name makes valueOf throw IllegalArgumentException.
			item.status = CacheItem.Status.valueOf(in.readUTF());
			item.path = in.readUTF();
			item.progress = in.readInt();
			item.position = in.readInt();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The Parcel carries the same byte format as the cache file, as one byte array.
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		try {
			writeTo(new DataOutputStream(bytes));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		dest.writeByteArray(bytes.toByteArray());
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			try {
				return readFrom(new DataInputStream(new java.io.ByteArrayInputStream(source.createByteArray())));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
