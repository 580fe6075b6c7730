/*
 * Receives track data for one AudioItem, closes the owner's dialog 3, fills the owner's track info
 * fields and opens dialog 2. Title and description always come from the item; artist, album and
 * year come from trackData, or are empty strings when it is null, and trackInfoShoutcast is always
 * blank.
 */
package com.mivorio.dev452380.app468571;

final class Audio63178_TrackInfoCallback implements TrackInfoCallback {
    final Audio63178 owner;
    final AudioItem item;

    Audio63178_TrackInfoCallback(Audio63178 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackData trackData) {
        owner.removeDialog(3);
        owner.clearTrackInfoRequest();
        owner.trackInfoTitle = item.title;
        if (trackData != null) {
            owner.trackInfoArtist = trackData.artist;
            owner.trackInfoAlbum = trackData.album;
            owner.trackInfoYear = trackData.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
