/*
 * Holds an Audio63176 and one item. When run, it closes dialog 3, clears the activity's request,
 * fills the trackInfo fields and opens dialog 2.
 */
package com.mivorio.dev452380.app468571;

/**
 * Shows dialog 2 with only the item's title and description, since no track data is available.
 */
final class Audio63176TrackInfoRunnable implements Runnable {
   final Audio63176 audio;
   final AudioItem item;

   Audio63176TrackInfoRunnable(Audio63176 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.clearTrackInfoRequest();
      this.audio.trackInfoTitle = this.item.title;
      // Artist, album, year and stream text are blanked so nothing from a previously shown track
      // remains.
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      // The scroll resets so the dialog opens at the top.
      this.audio.resetTrackInfoScroll();
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
