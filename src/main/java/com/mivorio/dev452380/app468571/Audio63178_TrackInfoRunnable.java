/*
 * Shows the track info dialog without any fetched data: closes dialog 3, fills title and
 * description from the item, blanks artist, album, year and trackInfoShoutcast, then opens dialog
 * 2.
 */
package com.mivorio.dev452380.app468571;

final class Audio63178_TrackInfoRunnable implements Runnable {
    final Audio63178 owner;
    final AudioItem item;

    Audio63178_TrackInfoRunnable(Audio63178 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoRequest();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
