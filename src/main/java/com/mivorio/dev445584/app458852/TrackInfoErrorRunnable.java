/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.mivorio.dev445584.app458852;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio73861 audio;
	
	TrackInfoErrorRunnable(Audio73861 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
