/*
 * Carries the counts and song title parsed from a SHOUTcast status line. TrackLookup fills a new
 * instance on each successful lookup and hands out the shared empty one otherwise.
 */
package com.mivorio.dev445584.app458852;

/**
 * A live stream's status, as its SHOUTcast server reports it.
 */
public class TrackDetails {

	/**
	 * Shared by every caller, so its fields must never be changed.
	 */
	private static final TrackDetails EMPTY = new TrackDetails();

	/** 0 when the stream is offline. */
	int streamStatus;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	String songTitle = "";

	/** The one instance that stands for "no details"; compare with ==. */
	static TrackDetails empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}
}
