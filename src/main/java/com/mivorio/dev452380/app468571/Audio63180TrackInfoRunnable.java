/*
 * Swaps dialog 3 for dialog 2 for one item, writing the owner's info fields from the item alone.
 */
package com.mivorio.dev452380.app468571;

/**
 * Shows dialog 2 with only the item's title and description, blanking the other fields.
 */
final class Audio63180TrackInfoRunnable implements Runnable {
    final Audio63180 owner;
    final AudioItem item;

    Audio63180TrackInfoRunnable(Audio63180 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The fields are assigned after resetTrackInfo, so these values replace whatever the reset
        // set.
        owner.resetTrackInfo();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.resetTrackInfoScroll();
        // The changed flag is set only after every field is written, just before showDialog.
        owner.infoDialogChanged = true;
        owner.showDialog(2);
    }
}
