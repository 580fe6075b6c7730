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
		// Only codes -3 and -1 keep the URI on the activity. Other failure codes are ignored.
		if (code == -3 || code == -1) {
			activity.lastBadUrl = uri;
		}
	}
}
