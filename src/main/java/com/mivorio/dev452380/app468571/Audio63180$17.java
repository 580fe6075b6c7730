package com.mivorio.dev452380.app468571;

/**
 * Fills the info fields from the track info and shows dialog 2. A null result blanks artist, album
 * and year, so no values remain from an earlier track.
 */
final class Audio63180$17 implements TrackInfoCallback {
    final Audio63180 owner;
    final AudioItem item;

    Audio63180$17(Audio63180 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackData trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
