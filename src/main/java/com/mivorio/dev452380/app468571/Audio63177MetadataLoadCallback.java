/*
 * Callback for a metadata fetch on one audio item: on success it passes the item and its metadata
 * to the activity's showTrackInfo, and on two error codes it stores the failed uri in the
 * activity's lastBadUrl.
 */
package com.mivorio.dev452380.app468571;

final class Audio63177MetadataLoadCallback implements MetadataFetchTask.LoadCallback
{
	final Audio63177 outer;
	final AudioItem item;

	Audio63177MetadataLoadCallback(Audio63177 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata metadata)
	{
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String uri, int errorCode)
	{
		// Only ERROR_NO_STATUS_PAGE and ERROR_BAD_URL keep the uri; other errors are ignored.
		if (errorCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE || errorCode == MetadataFetchTask.ERROR_BAD_URL)
		{
			outer.lastBadUrl = uri;
		}
	}
}
