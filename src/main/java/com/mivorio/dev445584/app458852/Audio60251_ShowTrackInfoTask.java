/*
 * Runnable that fills an Audio60251's shared track info fields from one AudioItem alone, with no
 * looked-up details, then shows dialog 2; audio and item are fixed at construction.
 */
package com.mivorio.dev445584.app458852;

final class Audio60251_ShowTrackInfoTask
  implements Runnable
{
  final Audio60251 audio;
  final AudioItem item;

  Audio60251_ShowTrackInfoTask(Audio60251 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  /**
   * Fallback without track info: removes dialog 3, blanks artist, album, year and Shoutcast, then
   * shows dialog 2 with the item's text.
   */
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.removeTrackInfoDialog();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // All fields are written before this refresh, and showingTrackInfo is set before dialog 2
    // opens.
    this.audio.refreshTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
