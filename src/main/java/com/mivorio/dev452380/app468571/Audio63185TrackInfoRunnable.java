/*
 * Fallback path when no track data was fetched. It closes DLG_GETTING_TRACK_INFORMATION and calls
 * resetTrackInfo, then rewrites every display field before showing DLG_TRACK_INFORMATION.
 */
package com.mivorio.dev452380.app468571;

/**
 * Shows the info dialog without fetched info. Only the title and description come from the item.
 */
final class Audio63185TrackInfoRunnable implements Runnable {
        final AudioItem item;

        final Audio63185    outer;

        Audio63185TrackInfoRunnable(final Audio63185 activity, final AudioItem item) {
            outer = activity;
            this.item = item;
        }

        @Override public final void run() {
            outer.removeDialog(Audio63185.DLG_GETTING_TRACK_INFORMATION);
            outer.resetTrackInfo();
            outer.trackInfoTitle = item.title;
            // Artist, album, year and shoutcast are set to empty strings rather than left alone,
            // so an earlier track's values never reach the dialog.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.resetTrackInfoScroll();
            outer.showingTrackInfo = true;
            outer.showDialog(Audio63185.DLG_TRACK_INFORMATION);

        }
    }
