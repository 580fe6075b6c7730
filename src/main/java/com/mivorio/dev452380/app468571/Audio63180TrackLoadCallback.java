package com.mivorio.dev452380.app468571;

/**
 * Metadata callbacks for a single item. Results are passed with that item to showTrackInfo.
 */
final class Audio63180TrackLoadCallback implements MetadataFetchTask.LoadCallback {
    final Audio63180 owner;
    final AudioItem item;

    Audio63180TrackLoadCallback(Audio63180 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackMetadata metadataSet) {
        owner.showTrackInfo(item, metadataSet);
    }

    @Override
    public final void onError(final String uri, final int status) {
        // Only ERROR_NO_STATUS_PAGE and ERROR_BAD_URL keep their URI on the owner. Others are
        // dropped.
        if (status == MetadataFetchTask.ERROR_NO_STATUS_PAGE || status == MetadataFetchTask.ERROR_BAD_URL) {
            owner.lastBadUrl = uri;
        }
    }
}
