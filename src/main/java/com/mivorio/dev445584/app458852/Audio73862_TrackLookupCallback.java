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
	public final void onTrackDetails(TrackDetails trackDetails)
	{
		this.owner.handleTrackDetails(this.item, trackDetails);
	}

	/**
	 * Only status codes -3 and -1 keep the response, as lastBadHtml; all other failures are
	 * ignored.
	 */
	@Override
	public final void onLookupFailed(String response, int statusCode)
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
}
