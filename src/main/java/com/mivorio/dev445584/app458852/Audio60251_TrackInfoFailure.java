/*
 * Runnable for a failed track info request on Audio60251: it closes dialog 3 and tells the user by
 * toast.
 */
package com.mivorio.dev445584.app458852;

import android.widget.Toast;

final class Audio60251_TrackInfoFailure
  implements Runnable
{
  final Audio60251 audio;

  Audio60251_TrackInfoFailure(Audio60251 audio)
  {
    this.audio = audio;
  }
  
  /**
   * Removes dialog 3, then shows a failure toast with long duration.
   */
  @Override
  public final void run()
  {
    // Track info fields are left untouched.
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
