/*
 * Ties a metadata fetch for one AudioItem back to its Audio63178 owner: a successful load opens
 * the owner's track info dialog with that item and the fetched metadata, while failures show
 * nothing and touch at most owner.lastBadUrl.
 */
package com.mivorio.dev452380.app468571;

final class Audio63178_MetadataCallback implements MetadataFetchTask.LoadCallback {
    final Audio63178 owner;
    final AudioItem item;

    Audio63178_MetadataCallback(Audio63178 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        // The item captured at construction goes with the metadata, so the dialog shows the item
        // this fetch was started for.
        owner.showTrackInfoDialog(item, metadata);
    }

    @Override
    public final void onError(String uri, int statusCode) {
        // Only ERROR_BAD_URL and ERROR_NO_STATUS_PAGE keep the uri in owner.lastBadUrl; other
        // errors are dropped.
        switch (statusCode) {
            case MetadataFetchTask.ERROR_BAD_URL:
            case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
                owner.lastBadUrl = uri;
                break;
        }
    }
}
