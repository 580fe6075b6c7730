/*
 * Opens the track info dialog for an item without fetched metadata. It closes the fetch dialog,
 * clears the running fetch and its pending item, fills the dialog fields from the item alone and
 * shows DIALOG_TRACK_INFO.
 */
package com.mivorio.dev452380.app468571;

final class Audio63187TrackInfoRunnable implements Runnable {
   final Audio63187 audio;
   final AudioItem item;

   Audio63187TrackInfoRunnable(Audio63187 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(Audio63187.DIALOG_FETCH_ID3);
      this.audio.infoTask = null;
      this.audio.pendingItem = null;
      // Unlike the lookup callback, only title and description carry values.
      this.audio.trackInfoTitle = this.item.title;
      // The empty strings overwrite whatever an earlier track left in these fields, instead of
      // leaving them unchanged.
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(Audio63187.DIALOG_TRACK_INFO);
   }
}
