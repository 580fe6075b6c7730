/*
 * Hands the result of a MetadataFetchTask for one item back to its owner: on success,
 * owner.showTrackInfo receives the item with the fetched metadata.
 */
package com.mivorio.dev452380.app468571;

/**
 * Only ERROR_NO_STATUS_PAGE and ERROR_BAD_URL record the uri on owner; all other statuses are
 * ignored.
 */
final class Audio63189TrackLoadCallback implements MetadataFetchTask.LoadCallback {

    final Audio63189 owner;
    final AudioItem item;

    Audio63189TrackLoadCallback(Audio63189 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String uri, int status) {
        if (status == MetadataFetchTask.ERROR_NO_STATUS_PAGE || status == MetadataFetchTask.ERROR_BAD_URL) {
            owner.lastBadUrl = uri;
        }
    }
}
