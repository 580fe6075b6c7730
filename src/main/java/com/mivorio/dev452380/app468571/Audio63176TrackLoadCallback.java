/*
 * Callback for one item's stream metadata fetch on Audio63176. A loaded result goes to
 * showTrackInfo with the item captured at construction.
 */
package com.mivorio.dev452380.app468571;

/**
 * Only ERROR_NO_STATUS_PAGE and ERROR_BAD_URL keep the uri in lastBadUrl. Other errors are
 * dropped.
 */
final class Audio63176TrackLoadCallback implements MetadataFetchTask.LoadCallback {
   final Audio63176 audio;
   final AudioItem item;

   Audio63176TrackLoadCallback(Audio63176 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onLoaded(TrackMetadata metadata) {
      this.audio.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(String uri, int errorCode) {
      // Each matching error replaces the stored uri, so only the latest failing uri is kept.
      if(errorCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE || errorCode == MetadataFetchTask.ERROR_BAD_URL) {
         this.audio.lastBadUrl = uri;
      }

   }
}
