package com.mivorio.dev445584.app458852;

final class TrackInfoLookupListener implements TrackLookup.TrackLookupListener {
	final Audio73861 audio;
	final AudioItem item;
	
	TrackInfoLookupListener(Audio73861 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackLookupFinished(TrackDetails details) {
		audio.showTrackInfo(item, details);
	}
	
	@Override
	public final void onTrackLookupFailed(String httpMessage, int httpCode) {
		// Only codes -1 and -3 (no status page) record the looked-up URL as lastBadHtml. Other
		// error codes are ignored here.
		switch (httpCode) {
		case -1:
		case -3:
			audio.lastBadHtml = httpMessage;
			break;
		}
	}
	
	@Override
	public final void onTrackLookupCancelled() {
		audio.removeDialog(3);
	}
}
