/*
 * Fills Audio73861's track-info fields from the item's title and description plus the lookup's
 * artist, album and year, then shows dialog 2. A null info leaves those three fields empty, and
 * the shoutcast field is always cleared.
 */
package com.mivorio.dev445584.app458852;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio73861 audio;
	final AudioItem item;
	
	TrackInfoLoadedListener(Audio73861 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
	
		audio.resetTrackInfo();

		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.removeTrackInfoDialog();
		audio.showDialog(2);
	}
}
