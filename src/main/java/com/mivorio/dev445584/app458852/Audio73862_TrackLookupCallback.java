package com.mivorio.dev445584.app458852;

final class Audio73862_TrackLookupCallback implements TrackLookup.TrackLookupListener
{
	final Audio73862 owner;
	final AudioItem item;

	Audio73862_TrackLookupCallback(Audio73862 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackLookupFinished(TrackDetails trackDetails)
	{
		this.owner.showTrackInfo(this.item, trackDetails);
	}

	/**
	 * Only status codes -3 and -1 (no status page) keep the response, the looked-up URL, as
	 * lastBadHtml; all other failures are ignored.
	 */
	@Override
	public final void onTrackLookupFailed(String response, int statusCode)
	{
		switch (statusCode)
		{
			case -3:
			case -1:
			{
				this.owner.lastBadHtml = response;
				break;
			}
		}
	}

	@Override
	public final void onTrackLookupCancelled()
	{
		this.owner.removeDialog(3);
	}
}
