/*
 * Turns the result of a track-info lookup for one AudioItem into the track-info dialog: it closes
 * the progress dialog, clears the pending request, copies the item's title and description plus
 * the looked-up artist, album and year into the activity's fields, resets the scroll and shows
 * DIALOG_TRACK_INFO.
 */
package com.mivorio.dev452380.app468571;

final class TrackInfoResultCallback implements TrackInfoCallback {

    final Audio63170 audio;
    final AudioItem item;

    TrackInfoResultCallback(Audio63170 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackData data) {
        // Closes the getting-track-info dialog before the track-info dialog is shown.
        audio.removeDialog(Audio63170.DIALOG_GETTING_TRACK_INFO);
        audio.clearPendingTrackInfo();

        audio.trackInfoTitle = item.title;
        if (data != null) {
            audio.trackInfoArtist = data.artist;
            audio.trackInfoAlbum = data.album;
            audio.trackInfoYear = data.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio63170.DIALOG_TRACK_INFO);
    }
}
