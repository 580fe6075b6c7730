/*
 * Fills the owner's track-info fields once the tag lookup for one item finishes, then swaps dialog
 * 3 for dialog 2. Title and description always come from the item; artist, album and year come
 * from the tags.
 */
package com.mivorio.dev452380.app468571;

final class Audio63189TrackInfoCallback implements TrackInfoCallback {

    final Audio63189 owner;
    final AudioItem item;

    Audio63189TrackInfoCallback(Audio63189 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackData tags) {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingItem = null;

        owner.trackInfoTitle = item.title;
        if (tags != null) {
            owner.trackInfoArtist = tags.artist;
            owner.trackInfoAlbum = tags.album;
            owner.trackInfoYear =  tags.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
