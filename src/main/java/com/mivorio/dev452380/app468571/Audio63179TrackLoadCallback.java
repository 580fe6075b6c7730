/*
 * Passes the result of a metadata fetch for one AudioItem to the Audio63179 activity: a finished
 * fetch goes to showTrackInfo with that item, and an error may store the failing URI in the
 * activity's lastBadUrl.
 */
package com.mivorio.dev452380.app468571;

final class Audio63179TrackLoadCallback implements MetadataFetchTask.LoadCallback {
	final Audio63179 outer;
	final AudioItem item;
    Audio63179TrackLoadCallback(Audio63179 activity, AudioItem item) {
		outer = activity;
		this.item = item;
    }

	@Override
	public final void onLoaded(TrackMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String uri, int code) {
		// Only ERROR_NO_STATUS_PAGE and ERROR_BAD_URL record the URI; other error codes are
		// ignored.
		if (code == MetadataFetchTask.ERROR_NO_STATUS_PAGE || code == MetadataFetchTask.ERROR_BAD_URL) {
			outer.lastBadUrl = uri;
		}
	}
}
