/*
 * Receives the outcome of one track lookup for Audio60249 and routes it: success goes to
 * showTrackInfo with the captured item, cancellation closes dialog 3, and failure may record the
 * html.
 */
package com.mivorio.dev445584.app458852;

final class Audio60249_TrackLookupCallback
  implements TrackLookup.TrackLookupListener
{
  final Audio60249 audio;
  final AudioItem item;

  Audio60249_TrackLookupCallback(Audio60249 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackLookupFinished(TrackDetails trackDetails)
  {
    this.audio.showTrackInfo(this.item, trackDetails);
  }
  
  @Override
  public final void onTrackLookupFailed(String html, int errorCode)
  {
    // Codes -3 and -1 (no status page) store the looked-up stream URL in lastBadHtml. All other
    // error codes are ignored.
    switch (errorCode)
    {
    case -3:
    case -1:
      // Any earlier lastBadHtml is overwritten, even by null.
      this.audio.lastBadHtml = html;
      break;
    default:
      break;
    }
  }
  
  @Override
  public final void onTrackLookupCancelled()
  {
    this.audio.removeDialog(3);
  }
}
