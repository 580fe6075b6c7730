/*
 * Holds one Audio63174 and one AudioItem until run is called.
 */
package com.mivorio.dev452380.app468571;

/**
 * Fallback that shows dialog 2 with only the item's title and description.
 */
final class TrackInfoRunnable implements Runnable {
    final Audio63174 audio;

    final AudioItem item;

    TrackInfoRunnable(Audio63174 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and clears the pending request before the fields are filled and dialog 2
        // is shown, in the same order as Audio63174TrackInfoListener.
        audio.removeDialog(3);
        audio.clearTrackInfoRequest();
        audio.trackInfoTitle = item.title;
        // The artist, album, year and shoutcast are blanked because no track data is available on
        // this path.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
