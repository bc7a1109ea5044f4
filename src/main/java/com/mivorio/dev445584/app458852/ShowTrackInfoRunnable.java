package com.mivorio.dev445584.app458852;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio73861 audio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio73861 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Shows only the item's own title and description. The fields are set after
		// removeTrackInfoDialog, then pushed to the views by refreshTrackInfoViews.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.removeTrackInfoDialog();
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
