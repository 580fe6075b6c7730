package com.mivorio.dev452380.app468571;

final class Audio63184TrackLoadCallback implements MetadataFetchTask.LoadCallback {
	final Audio63184 activity;
	final AudioItem item;

	Audio63184TrackLoadCallback(Audio63184 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata trackresult) {
		activity.showTrackInfo(item, trackresult);
	}

	@Override
	public final void onError(String uri, int code) {
		// Only ERROR_NO_STATUS_PAGE and ERROR_BAD_URL keep the URI on the activity. Other failure
		// codes are ignored.
		if (code == MetadataFetchTask.ERROR_NO_STATUS_PAGE || code == MetadataFetchTask.ERROR_BAD_URL) {
			activity.lastBadUrl = uri;
		}
	}
}
