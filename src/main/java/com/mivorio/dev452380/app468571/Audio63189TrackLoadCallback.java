package com.mivorio.dev452380.app468571;

/**
 * Only statuses -3 and -1 record the uri on owner; all other statuses are ignored.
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
        if (status == -3 || status == -1) {
            owner.lastBadUrl = uri;
        }
    }
}
