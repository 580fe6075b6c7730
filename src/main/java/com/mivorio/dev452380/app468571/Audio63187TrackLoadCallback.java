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
      // Only codes -3 and -1 keep the uri in lastBadUrl; every other error is dropped
      // without feedback.
      if (code == -3 || code == -1) {
         audio.lastBadUrl = uri;
      }
   }
}
