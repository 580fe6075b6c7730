/*
 * Passes stream metadata from MetadataFetchTask to Audio63185.showTrackInfo for the item it was
 * built with. On failure the task calls onError before onLoaded, so lastBadUrl is already set when
 * showTrackInfo gets the empty metadata.
 */
package com.mivorio.dev452380.app468571;

final class Audio63185TrackLoadCallback implements MetadataFetchTask.LoadCallback {

    private final AudioItem item;
        Audio63185TrackLoadCallback(final Audio63185 activity,
                final AudioItem item) {
            outer = activity;
            this.item = item;
        }

        @Override public final void onLoaded(TrackMetadata data) {
            outer.showTrackInfo(item, data);
        }

        @Override public final void onError(String uri, int tag) {
            // Only ERROR_NO_STATUS_PAGE and ERROR_BAD_URL keep the uri. Any other error tag is
            // dropped.
            if (tag == MetadataFetchTask.ERROR_NO_STATUS_PAGE || tag == MetadataFetchTask.ERROR_BAD_URL) {
                outer.lastBadUrl = uri;
            }
        }
    
    private Audio63185    outer;
        }
