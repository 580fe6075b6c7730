package com.mivorio.dev452380.app468571;

final class TrackLoadCallback implements MetadataFetchTask.LoadCallback {
	final Audio63172 owner;
	final AudioItem item;
	TrackLoadCallback(Audio63172 ac, AudioItem ai) { owner = ac; item = ai; }

	@Override
	public final void onLoaded(TrackMetadata md) {
		owner.showTrackInfo(item, md);
	}

	@Override
	public final void onError(String uri, int error) {
		// Only ERROR_BAD_URL and ERROR_NO_STATUS_PAGE keep the uri in lastBadUrl. Other failures are
		// ignored.
		if (error == MetadataFetchTask.ERROR_NO_STATUS_PAGE || error == MetadataFetchTask.ERROR_BAD_URL) {
			owner.lastBadUrl = uri;
		}
	}
	
}
