/*
 * Routes the result of a metadata fetch for one item back to the activity. Success passes the
 * metadata and that item to showTrackInfo. A failure may store its URI in lastBadUrl.
 */
package com.mivorio.dev452380.app468571;

final class Audio63182TrackLoadCallback implements MetadataFetchTask.LoadCallback {
    private final Audio63182 outer;
    final AudioItem item;
    
    /**
     * Keeps the item the fetch was started for, so onLoaded can tell showTrackInfo which item the
     * metadata belongs to.
     */
    Audio63182TrackLoadCallback(Audio63182 _outer, AudioItem _item) {
        outer = _outer;
        item = _item;
    }
    
    @Override
    public final void onLoaded(TrackMetadata metadata) {
        
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only ERROR_NO_STATUS_PAGE and ERROR_BAD_URL keep their URI in lastBadUrl; every other
        // code is dropped.
        if (code == MetadataFetchTask.ERROR_NO_STATUS_PAGE || code == MetadataFetchTask.ERROR_BAD_URL) {
            
            outer.lastBadUrl = uri;
        }
    }
}
