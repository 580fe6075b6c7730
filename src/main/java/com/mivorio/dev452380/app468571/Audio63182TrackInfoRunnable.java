/*
 * Shows Audio63182's track info dialog for an item without any fetched track data. It dismisses
 * the progress dialog, clears the pending request, and takes the title and description from the
 * item.
 */
package com.mivorio.dev452380.app468571;

final class Audio63182TrackInfoRunnable implements Runnable {
    final Audio63182 outer;
    final AudioItem item;
    
    Audio63182TrackInfoRunnable(Audio63182 _outer, AudioItem _item) {
        outer = _outer;
        item = _item;
    }
    
    @Override
    public final void run() {

        // Dismiss the progress dialog, then show the track info dialog
        outer.removeDialog(Audio63182.DLG_GETTING_TRACK_INFORMATION);
        outer.clearTrackInfoRequest();
        
        outer.infoTitle = item.title;
        
        // Artist, album, year and shoutcast are all blanked, so values from an earlier track do
        // not appear.
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.hasTrackInfo = true;
        outer.showDialog(Audio63182.DLG_TRACK_INFORMATION);
    }
}
