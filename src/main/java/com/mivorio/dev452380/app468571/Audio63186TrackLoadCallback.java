package com.mivorio.dev452380.app468571;

/**
 * Receives metadata fetch results for one item, passing success to the activity and recording a
 * bad URL for some errors.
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
		if ((resultCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE) ||
			(resultCode == MetadataFetchTask.ERROR_BAD_URL))
		{
			// Only ERROR_NO_STATUS_PAGE and ERROR_BAD_URL record the URI; other error codes are
			// ignored, and no dialog is closed here.
			activity.lastBadUrl = uri;
		}
	}
}
