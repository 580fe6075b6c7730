package com.mivorio.dev452380.app468571;

/**
 * Fills the info fields from the track info and shows dialog 2. A null result blanks artist, album
 * and genre, so no values remain from an earlier track.
 */
final class Audio63180$17 implements TrackInfoListener {
    final Audio63180 owner;
    final AudioItem item;

    Audio63180$17(Audio63180 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio63180.access$5300(owner);
        owner.infoTitle = item.title;
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audio63180.access$5100(owner);
        owner.infoDialogChanged = true;
        Audio63180.access$5500(owner);
        owner.showDialog(2);
    }
}
