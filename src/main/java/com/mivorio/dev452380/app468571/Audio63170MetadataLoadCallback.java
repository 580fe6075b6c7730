/*
 * Takes one item's stream metadata result on Audio63170. A loaded result goes with the item to
 * showTrackInfo, and a failure may record the item's uri in lastBadUrl.
 */
package com.mivorio.dev452380.app468571;

final class Audio63170MetadataLoadCallback implements MetadataFetchTask.LoadCallback {

    final Audio63170 audio;
    final AudioItem item;

    Audio63170MetadataLoadCallback(Audio63170 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        // The item captured at construction travels with the result, so the dialog describes the
        // track that was asked about.
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String uri, int errorId) {
        // Only ERROR_NO_STATUS_PAGE and ERROR_BAD_URL keep the uri. Other errors leave lastBadUrl
        // unchanged.
        if (errorId == MetadataFetchTask.ERROR_NO_STATUS_PAGE || errorId == MetadataFetchTask.ERROR_BAD_URL) {
            audio.lastBadUrl = uri;
        }
    }
}
