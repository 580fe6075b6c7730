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
		// Only status codes -3 and -1 keep the uri in lastBadUrl. Other failures are
		// ignored.
		if ((statusCode == -3) || (statusCode == -1)) {
			activity.lastBadUrl = uri;
		}
	}
}
