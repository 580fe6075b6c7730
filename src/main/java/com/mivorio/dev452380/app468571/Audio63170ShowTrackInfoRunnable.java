package com.mivorio.dev452380.app468571;

final class Audio63170ShowTrackInfoRunnable implements Runnable {

    final Audio63170 audio;
    final AudioItem item;

    Audio63170ShowTrackInfoRunnable(Audio63170 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only title and description; the other fields are cleared.
        audio.removeDialog(3);
        audio.clearPendingTrackInfo();

        audio.trackInfoTitle = item.title;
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
