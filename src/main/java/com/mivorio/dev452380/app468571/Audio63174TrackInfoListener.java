/*
 * Fills Audio63174's track-info fields for one AudioItem from a TrackData result, closes dialog 3
 * and shows dialog 2.
 */
package com.mivorio.dev452380.app468571;

final class Audio63174TrackInfoListener implements TrackInfoCallback {
    final Audio63174 audio;

    final AudioItem item;

    Audio63174TrackInfoListener(Audio63174 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackData td) {
        audio.removeDialog(3);
        audio.clearTrackInfoRequest();
        audio.trackInfoTitle = item.title;
        // A null result blanks the artist, album and year, which gives the same display as
        // TrackInfoRunnable.
        if (td != null) {
            audio.trackInfoArtist = td.artist;
            audio.trackInfoAlbum = td.album;
            audio.trackInfoYear = td.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast is always blanked here; the title and description come from the item, not the
        // result.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
