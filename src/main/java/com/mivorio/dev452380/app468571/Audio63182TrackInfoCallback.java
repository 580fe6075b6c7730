package com.mivorio.dev452380.app468571;

final class Audio63182TrackInfoCallback implements TrackInfoCallback {
    final Audio63182 outer;
    final AudioItem item;
    
    Audio63182TrackInfoCallback(Audio63182 _outer, AudioItem _item) {
        outer = _outer;
        item = _item;
    }
    
    @Override
    public final void onTrackInfo(TrackData result) {

        // Dismiss the progress dialog, then show the track info dialog
        outer.removeDialog(Audio63182.DLG_GETTING_TRACK_INFORMATION);
        outer.clearTrackInfoRequest();
        outer.infoTitle = item.title;
        
        if (result != null) {
            
            outer.infoArtist = result.artist;
            outer.infoAlbum = result.album;
            outer.infoYear = result.year;
            
        } else {

            // A null result still shows the dialog. Artist, album and year are blanked so
            // values from an earlier track do not appear.
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        
        // The shoutcast field is cleared in both cases.
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.hasTrackInfo = true;
        outer.showDialog(Audio63182.DLG_TRACK_INFORMATION);
    }
}
