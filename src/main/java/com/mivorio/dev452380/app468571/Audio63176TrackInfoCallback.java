/*
 * Delivers a finished track-info lookup to Audio63176. It closes progress dialog 3 and clears the
 * pending request, then fills the trackInfo fields from the item and the result and opens dialog 2
 * from the top.
 */
package com.mivorio.dev452380.app468571;

final class Audio63176TrackInfoCallback implements TrackInfoCallback {
   final Audio63176 audio;
   final AudioItem item;

   Audio63176TrackInfoCallback(Audio63176 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackData data) {
      this.audio.removeDialog(3);
      this.audio.clearTrackInfoRequest();
      this.audio.trackInfoTitle = this.item.title;
      if(data != null) {
         this.audio.trackInfoArtist = data.artist;
         this.audio.trackInfoAlbum = data.album;
         this.audio.trackInfoYear = data.year;
      } else {
         // A null result blanks these so an earlier track's values are not shown.
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.resetTrackInfoScroll();
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
