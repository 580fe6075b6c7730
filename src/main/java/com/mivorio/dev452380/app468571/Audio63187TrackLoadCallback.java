package com.mivorio.dev452380.app468571;

final class Audio63187TrackLoadCallback implements MetadataFetchTask.LoadCallback {
   final Audio63187 audio;
   final AudioItem item;

   Audio63187TrackLoadCallback(Audio63187 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onLoaded(TrackMetadata result) {
      this.audio.showTrackInfoDialog(this.item, result);
   }

   @Override
   public final void onError(String uri, int code) {
      // Only ERROR_NO_STATUS_PAGE and ERROR_BAD_URL keep the uri in lastBadUrl; every other error
      // is dropped without feedback.
      if (code == MetadataFetchTask.ERROR_NO_STATUS_PAGE || code == MetadataFetchTask.ERROR_BAD_URL) {
         audio.lastBadUrl = uri;
      }
   }
}
