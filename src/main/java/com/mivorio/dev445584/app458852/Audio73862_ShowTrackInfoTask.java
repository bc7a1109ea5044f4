package com.mivorio.dev445584.app458852;

/**
 * Shows track info from the item alone, with artist, album, year and shoutcast left blank. The
 * fields are set before the views are refreshed and dialog 2 is shown.
 */
final class Audio73862_ShowTrackInfoTask implements Runnable
{
	final Audio73862 owner;
	final AudioItem item;

	Audio73862_ShowTrackInfoTask(Audio73862 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		this.owner.resetTrackInfo();
		this.owner.removeTrackInfoDialog();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.refreshTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
