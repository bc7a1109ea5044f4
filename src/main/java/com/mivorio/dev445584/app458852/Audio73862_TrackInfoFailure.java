/*
 * Closes dialog 3 on the owner and then shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev445584.app458852;

import android.widget.Toast;

final class Audio73862_TrackInfoFailure implements Runnable
{
	final Audio73862 owner;

	Audio73862_TrackInfoFailure(Audio73862 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		// The message shows after dialog 3 is removed.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
