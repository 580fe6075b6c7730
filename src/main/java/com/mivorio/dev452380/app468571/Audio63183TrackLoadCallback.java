/*
 * Connects MetadataFetchTask results to Audio63183. Loaded metadata goes to showTrackInfo, and the
 * two error codes named below store the failing URI in lastBadUrl.
 */
package com.mivorio.dev452380.app468571;

/*package*/ final class Audio63183TrackLoadCallback implements MetadataFetchTask.LoadCallback {

final Audio63183 activity;
final AudioItem item;

Audio63183TrackLoadCallback(Audio63183 audio, AudioItem extra) {
	activity = audio;
	item = extra;
}

@Override
public final void onLoaded(TrackMetadata metaData) {
	// The metadata is paired with the item given at construction.
	activity.showTrackInfo(item, metaData);
}

/**
 * Only ERROR_NO_STATUS_PAGE and ERROR_BAD_URL record the URI. Other codes are ignored.
 */
@Override
public final void onError(String uri, int code) {
	if (code == MetadataFetchTask.ERROR_NO_STATUS_PAGE || code == MetadataFetchTask.ERROR_BAD_URL) {
		activity.lastBadUrl = uri;
	}
}
}
