package com.mivorio.dev452380.app468571;

/**
 * Forwards loaded metadata to showTrackInfo. Only error codes -3 and -1 keep the uri.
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
        // Any other error code is ignored here.
        if (errorCode == -3 || errorCode == -1)
            audio.lastBadUrl = uri;
    }
}
