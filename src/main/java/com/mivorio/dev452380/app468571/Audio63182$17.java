package com.mivorio.dev452380.app468571;

final class Audio63182$17 implements TrackInfoCallback {
    final Audio63182 outer;
    final AudioItem item;
    
    Audio63182$17(Audio63182 _outer, AudioItem _item) {
        outer = _outer;
        item = _item;
    }
    
    @Override
    public final void onTrackInfo(TrackData result) {

        // Dismiss the progress dialog, then show the track info dialog
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        
        if (result != null) {
            
            outer.trackInfoArtist = result.artist;
            outer.trackInfoAlbum = result.album;
            outer.trackInfoYear = result.year;
            
        } else {

            // A null result still shows the dialog. Artist, album and details are blanked so
            // values from an earlier track do not appear.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        
        // The comment field is cleared in both cases.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
