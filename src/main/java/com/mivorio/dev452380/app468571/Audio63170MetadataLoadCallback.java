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
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String uri, int errorId) {
        // Only error ids -3 and -1 keep the uri. Other errors leave lastBadUrl unchanged.
        if (errorId == -3 || errorId == -1) {
            audio.lastBadUrl = uri;
        }
    }
}
