/*
 * Shows track info for one item without looking up tags. It clears the owner's pending metadata
 * request, fills title and description from the item, blanks the other fields, resets the scroll
 * to the top and shows dialog 2.
 */
package com.mivorio.dev452380.app468571;

final class Audio63189TrackInfoRunnable implements Runnable {

    final Audio63189 owner;
    final AudioItem item;

    Audio63189TrackInfoRunnable(Audio63189 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Same as the tag callback but with no tags.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingItem = null;

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
