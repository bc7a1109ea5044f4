/*
 * Holds artist, album and year tags, each empty rather than null by default.
 */
package com.mivorio.dev445584.app458852;

/**
 * The tags embedded in an audio file.
 */
public class TrackInfo {
	String artist = "";
	String album = "";
	String year = "";
}
