package com.mivorio.dev452380.app468571;

/**
 * Fills the info fields from the track info and shows dialog 2. A null result blanks artist, album
 * and year, so no values remain from an earlier track.
 */
final class Audio63180TrackInfoCallback implements TrackInfoCallback {
    final Audio63180 owner;
    final AudioItem item;

    Audio63180TrackInfoCallback(Audio63180 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackData trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.infoTitle = item.title;
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.infoDialogChanged = true;
        owner.showDialog(2);
    }
}
