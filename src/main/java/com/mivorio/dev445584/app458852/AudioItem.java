/*
 * Parcelable record of one track, shared between the playlist, the list adapter and the player
 * service. Its TrackType decides which actions fit: sharing for FILE and STREAM, download for FILE
 * only, and asset loading for ASSET. Two items count as the same track when their type and uri
 * match, whatever their other fields.
 */
package com.mivorio.dev445584.app458852;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kinds of entry in the *_track_types arrays: "asset" (a file under the playlist's asset
	 * folder), "file" (a remote file), "stream" (a live stream) and "feed" (a podcast feed whose
	 * items become tracks when the playlist is expanded).
	 */
	enum TrackType {
		ASSET, FILE, STREAM, FEED;

		boolean isLiveStream() {
			return this == STREAM;
		}

		static TrackType fromName(String name) {
			// Trims and upper-cases in the root locale, so " stream " gives STREAM; a name outside
			// the four throws IllegalArgumentException from valueOf.
			return valueOf(name.trim().toUpperCase(java.util.Locale.ROOT));
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	/** An asset path relative to the playlist's folder, or a URL. */
	String uri;
	String title;
	String description;
	String artist = "";
	String album = "";
	String year = "";
	TrackType type;

	AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	boolean hasShareableUrl() {
		return type == TrackType.FILE || type == TrackType.STREAM;
	}

	boolean isDownloadable() {
		return type == TrackType.FILE;
	}

	boolean isAsset() {
		return type == TrackType.ASSET;
	}

	boolean isSameTrack(AudioItem other) {
		// Title, description and tags are ignored. This uri must be non-null, but other may be
		// null.
		return other != null && type == other.type && uri.equals(other.uri);
	}

	static boolean areSameTrack(AudioItem a, AudioItem b) {
		return a != null && a.isSameTrack(b);
	}

	/**
	 * A placeholder that matches no real track.
	 */
	static AudioItem empty() {
		return EMPTY;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The array order (uri, title, description, artist, album, year, type) must match the
		// indices read in createFromParcel.
		out.writeStringArray(new String[] { uri, title, description, artist, album, year, type.name() });
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String[] fields = in.createStringArray();
			// The type was written with name(), so plain valueOf is enough here; fromName's
			// trimming is not needed.
			AudioItem item = new AudioItem(fields[0], fields[1], fields[2], TrackType.valueOf(fields[6]));
			item.artist = fields[3];
			item.album = fields[4];
			item.year = fields[5];
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
