package com.mivorio.dev452380.app468571;

/**
 * Passes loaded metadata on to the screen. On failure it keeps the uri in lastBadUrl only for
 * ERROR_NO_STATUS_PAGE and ERROR_BAD_URL.
 */
final class Audio63188TrackLoadCallback implements MetadataFetchTask.LoadCallback {

	private final Audio63188 audio;
	private final AudioItem item;
	
	Audio63188TrackLoadCallback(Audio63188 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void onLoaded(TrackMetadata trackMetadata) {
		audio.showTrackInfo(item, trackMetadata);
	}

	@Override
	public void onError(String uri, int reason) {
		if (reason == MetadataFetchTask.ERROR_NO_STATUS_PAGE || reason == MetadataFetchTask.ERROR_BAD_URL) {
			audio.lastBadUrl = uri;
		}
	}
	
}
