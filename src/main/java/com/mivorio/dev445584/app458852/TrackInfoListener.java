/*
 * A single-method callback that receives the tags read from a track's file.
 */
package com.mivorio.dev445584.app458852;

/**
 * Told the tags of a track's file; null when there are none.
 */
public interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
