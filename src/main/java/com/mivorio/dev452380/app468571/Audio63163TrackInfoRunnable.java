/*
 * Shows Audio63163's dialog 2 when no tag data is available. The shared trackInfo fields are
 * filled from the item alone before the dialog opens.
 */
package com.mivorio.dev452380.app468571;

final class Audio63163TrackInfoRunnable implements Runnable {

    final Audio63163 owner;
    final AudioItem item;

    Audio63163TrackInfoRunnable(Audio63163 audio, AudioItem audioitem) {

        owner = audio;
        item = audioitem;
    }

    /**
     * Sets the same fields as the no-data case of the info callback.
     */
    @Override
    public final void run() {

        owner.removeDialog(3);
        // Both request fields are cleared, so the finished request is no longer recorded as
        // pending.
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoDescription = item.description;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoTitle = item.title;
        // A scroll position of 0 opens the new dialog at the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
