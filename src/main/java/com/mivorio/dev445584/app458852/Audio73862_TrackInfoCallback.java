package com.mivorio.dev445584.app458852;

final class Audio73862_TrackInfoCallback implements TrackInfoListener
{
	final Audio73862 owner;
	final AudioItem item;

	Audio73862_TrackInfoCallback(Audio73862 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/**
	 * A null trackInfo leaves artist, album and year blank. All fields must be set before
	 * refreshTrackInfoViews. The old info dialog is removed before showDialog(2) so it is
	 * built again with the new fields.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.owner.removeDialog(3);
		this.owner.resetTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null)
		{
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.refreshTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.removeTrackInfoDialog();
		this.owner.showDialog(2);
	}
}
