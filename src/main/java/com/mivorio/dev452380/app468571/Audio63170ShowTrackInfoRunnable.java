/*
 * Fallback for Audio63170 that opens the track-info dialog from the item's own title and
 * description when no tag data is available, using the activity's named dialog ids.
 */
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
        // Shows the track-info dialog with only title and description; the other fields are
        // cleared.
        audio.removeDialog(Audio63170.DIALOG_GETTING_TRACK_INFO);
        audio.clearPendingTrackInfo();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The new dialog opens scrolled to the top.
        audio.resetTrackInfoScroll();

        // The flag is set only after every displayed field has been filled, just before
        // DIALOG_TRACK_INFO is shown.
        audio.showingTrackInfo = true;
        audio.showDialog(Audio63170.DIALOG_TRACK_INFO);
    }
}
