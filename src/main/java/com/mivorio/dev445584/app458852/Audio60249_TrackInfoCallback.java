/*
 * Listener that takes one AudioItem's TrackInfo and writes it, with the item's own title and
 * description, into an Audio60249's shared track info fields, then shows dialog 2.
 */
package com.mivorio.dev445584.app458852;

final class Audio60249_TrackInfoCallback
  implements TrackInfoListener
{
  final Audio60249 audio;
  final AudioItem item;

  Audio60249_TrackInfoCallback(Audio60249 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  /**
   * Null track info blanks artist, album and year. Title and description always come from the
   * item. Dialog 3 is removed before dialog 2 is shown.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // Only artist, album and year are ever taken from trackInfo; Shoutcast stays blank in both
    // branches.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.refreshTrackInfoViews();
    this.audio.showingTrackInfo = true;
    // Here the old track info dialog is removed after the refresh, just before dialog 2.
    this.audio.removeTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
