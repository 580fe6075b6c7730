package com.mivorio.dev452380.app468571;

/**
 * Only error codes -3 and -1 keep the uri in lastBadUrl. Other errors are dropped.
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
      if(errorCode == -3 || errorCode == -1) {
         this.audio.lastBadUrl = uri;
      }

   }
}
