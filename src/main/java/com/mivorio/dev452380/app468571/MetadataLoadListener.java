/*
 * Passes MetadataFetchTask results for one AudioItem on to Audio63174.
 */
package com.mivorio.dev452380.app468571;

/**
 * Forwards loaded metadata to showTrackInfo. Only ERROR_NO_STATUS_PAGE and ERROR_BAD_URL keep
 * the uri.
 */
final class MetadataLoadListener implements MetadataFetchTask.LoadCallback {
    final Audio63174 audio;

    final AudioItem item;

    MetadataLoadListener(Audio63174 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata meta) {
        audio.showTrackInfo(item, meta);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        // Any other error code is ignored, and no dialog is shown for an error.
        if (errorCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE || errorCode == MetadataFetchTask.ERROR_BAD_URL)
            audio.lastBadUrl = uri;
    }
}
