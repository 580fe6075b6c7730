package com.mivorio.dev452380.app468571;

/**
 * Passes fetched metadata for one item to the activity.
 */
final class Audio63186TrackLoadCallback implements MetadataFetchTask.LoadCallback
{
	final Audio63186 activity;
	final AudioItem item;

	Audio63186TrackLoadCallback(Audio63186 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	} 

	@Override
	public final void onLoaded(TrackMetadata trackData)
	{
		activity.showTrackInfo(item, trackData);
	}

	@Override
	public final void onError(String uri, int resultCode)
	{
		// only save if the result code says to
		if ((resultCode == -3) ||
			(resultCode == -1))
		{
			activity.lastBadUrl = uri;
		}
	}
}
