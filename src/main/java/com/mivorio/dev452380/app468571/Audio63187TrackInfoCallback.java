/*
 * Handles a track-info result for one item. It removes the DIALOG_FETCH_ID3 progress dialog and
 * clears infoTask and pendingItem. It then fills the activity's track info fields from the result
 * and the item, and shows DIALOG_TRACK_INFO.
 */
package com.mivorio.dev452380.app468571;

final class Audio63187TrackInfoCallback implements TrackInfoCallback {
   final Audio63187 audio;
   final AudioItem item;

   Audio63187TrackInfoCallback(Audio63187 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackData trackInfo) {
      this.audio.removeDialog(Audio63187.DIALOG_FETCH_ID3);
      // infoTask and pendingItem are cleared before any field is filled, so no pending request is
      // left once the dialog is up.
      this.audio.infoTask = null;
      this.audio.pendingItem = null;
      this.audio.trackInfoTitle = this.item.title;

      // A null result leaves artist, album and year empty rather than null.
      if (trackInfo != null) {
         this.audio.trackInfoArtist = trackInfo.artist;
         this.audio.trackInfoAlbum = trackInfo.album;
         this.audio.trackInfoYear = trackInfo.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      // Shoutcast is emptied whether or not trackInfo was null.
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      // showingTrackInfo is set before dialog 2 is shown.
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(Audio63187.DIALOG_TRACK_INFO);
   }
}
