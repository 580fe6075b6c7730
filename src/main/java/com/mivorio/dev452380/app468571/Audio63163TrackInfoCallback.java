/*
 * Delivers a finished track-info lookup to Audio63163. It closes progress dialog 3 and ends the
 * pending request, then loads the item's title and description and the result's artist, album and
 * year into the activity's trackInfo fields before opening dialog 2 scrolled to the top.
 */
package com.mivorio.dev452380.app468571;

final class Audio63163TrackInfoCallback implements TrackInfoCallback {

    final Audio63163 owner;
    final AudioItem item;

    Audio63163TrackInfoCallback(Audio63163 audio, AudioItem audioitem) {

        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackData data) {

        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoDescription = item.description;
        // A null result blanks artist, album and year, so values from an earlier track are not
        // kept.
        if (data != null) {

            owner.trackInfoArtist = data.artist;
            owner.trackInfoAlbum = data.album;
            owner.trackInfoYear = data.year;
        } else {

            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Cleared so stream details from an earlier lookup do not appear with this track.
        owner.trackInfoShoutcast = "";
        owner.trackInfoTitle = item.title;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
