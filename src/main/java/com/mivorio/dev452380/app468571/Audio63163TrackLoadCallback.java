package com.mivorio.dev452380.app468571;

/**
 * Metadata callback for one item. Success is handed back to the owner.
 */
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

        // Only the error codes -3 and -1 keep their uri
        if (errId == -3 || errId == -1) {
            // Any other error code is dropped without being stored.
            owner.lastBadUrl = uri;
        }
    }
}
