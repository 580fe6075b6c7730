/*
 * Routes a stream metadata fetch back to Audio63163: a loaded result goes with the requested item
 * to showTrackInfo, and selected errors store the failing URI in lastBadUrl.
 */
package com.mivorio.dev452380.app468571;

final class Audio63163TrackLoadCallback implements MetadataFetchTask.LoadCallback {

    final Audio63163 owner;
    final AudioItem item;

    Audio63163TrackLoadCallback(Audio63163 audio, AudioItem audioitem) {

        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackMetadata data) {

        owner.showTrackInfo(item, data);
    }

    @Override
    public final void onError(String uri, int errId) {

        // Only the error codes ERROR_NO_STATUS_PAGE and ERROR_BAD_URL keep their uri
        if (errId == MetadataFetchTask.ERROR_NO_STATUS_PAGE || errId == MetadataFetchTask.ERROR_BAD_URL) {
            owner.lastBadUrl = uri;
        }
    }
}
