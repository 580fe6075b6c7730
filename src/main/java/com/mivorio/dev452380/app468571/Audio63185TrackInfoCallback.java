/*
 * Receives a track-info lookup result for one AudioItem and shows it on Audio63185. It closes the
 * progress dialog, clears earlier info, and fills the info fields from the item and the returned
 * TrackData. It then opens the track-information dialog.
 */
package com.mivorio.dev452380.app468571;

final class Audio63185TrackInfoCallback implements TrackInfoCallback {
        final AudioItem item;

        final Audio63185    outer;

        Audio63185TrackInfoCallback(
                final Audio63185 activity, final AudioItem item) {
            outer = activity;
            this.item = item;
        }

        @Override public final void onTrackInfo(final TrackData info) {
            outer.removeDialog(Audio63185.DLG_GETTING_TRACK_INFORMATION);

            outer.resetTrackInfo();

            outer.trackInfoTitle = item.title;

            if (info != null) {
                // If track info was returned, keep it for display.
                outer.trackInfoArtist = info.artist;
                outer.trackInfoAlbum = info.album;
                outer.trackInfoYear = info.year;
            } else {
                // A null result leaves artist, album and year as empty strings rather than nulls,
                // so the dialog shows blank fields.
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }

            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.resetTrackInfoScroll();
            // Set after resetTrackInfoScroll and before showDialog, so the dialog opens with the fields
            // already filled.
            outer.showingTrackInfo = true;
            outer.showDialog(Audio63185.DLG_TRACK_INFORMATION);

        }
    }
