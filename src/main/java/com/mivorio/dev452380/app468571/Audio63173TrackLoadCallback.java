/*
 * Routes one item's stream metadata fetch back to Audio63173. A success goes to showTrackInfo with
 * the captured item, and an error may record the failing uri.
 */
package com.mivorio.dev452380.app468571;

final class Audio63173TrackLoadCallback implements MetadataFetchTask.LoadCallback {
	final Audio63173 activity;
	final AudioItem item;
	
	Audio63173TrackLoadCallback(Audio63173 activity, AudioItem item) {
	   this.activity = activity;
	   this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackMetadata metadata) {
	   activity.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String uri, int statusCode) {
		// Only ERROR_NO_STATUS_PAGE and ERROR_BAD_URL keep the uri in lastBadUrl. Other
		// failures are ignored.
		if ((statusCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE) || (statusCode == MetadataFetchTask.ERROR_BAD_URL)) {
			activity.lastBadUrl = uri;
		}
	}
}
