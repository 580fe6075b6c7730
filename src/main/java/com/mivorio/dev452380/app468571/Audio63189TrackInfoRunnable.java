package com.mivorio.dev452380.app468571;

final class Audio63189TrackInfoRunnable implements Runnable {

    final Audio63189 owner;
    final AudioItem item;

    Audio63189TrackInfoRunnable(Audio63189 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Same as the tag callback but with no tags. Here refreshMainUI runs before the fields are
     * filled and before showingTrackInfo is set.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.refreshMainUI();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.displayTrackInfoText();

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
