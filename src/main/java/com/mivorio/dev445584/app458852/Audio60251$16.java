package com.mivorio.dev445584.app458852;

/**
 * Lookup listener for one item; successful details are passed back to the activity with that item.
 */
final class Audio60251$16
  implements PlaylistCallbacks.TrackLookupListener
{
  final Audio60251 audio;
  final AudioItem item;

  Audio60251$16(Audio60251 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackDetails(TrackDetails trackDetails)
  {
    Audio60251.access$3000(this.audio, this.item, trackDetails);
  }
  
  @Override
  public final void onLookupError(String html, int errorCode)
  {
    // Codes -3 and -1 store the returned HTML in lastBadHtml. All other error codes are ignored.
    switch (errorCode)
    {
    case -3:
    case -1:
      this.audio.lastBadHtml = html;
      break;
    default:
      break;
    }
  }
}
