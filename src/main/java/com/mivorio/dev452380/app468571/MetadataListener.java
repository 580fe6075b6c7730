package com.mivorio.dev452380.app468571;

/**
 * Passes the result of a metadata fetch for one audio item back to the activity.
 */
final class MetadataListener implements MetadataFetchTask.LoadCallback {
	/*
	 * Called if load was successful
	 */
	@Override
	public final void onLoaded(TrackMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	/*
	 * Called on failure
	 */
	@Override
	public final void onError(String uri, int errCode) {
		// Only ERROR_NO_STATUS_PAGE and ERROR_BAD_URL keep the uri on the activity; every other
		// error code is ignored.
		switch (errCode) {
		case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
		case MetadataFetchTask.ERROR_BAD_URL:
			activity.lastBadUrl = uri; // remember the uri that could not be used
		}
	}

	// reference to the activity
	final Audio63171 activity;

	// the audio item
	final AudioItem item;

	/*
	 * Constructor
	 */
	MetadataListener(Audio63171 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
}
