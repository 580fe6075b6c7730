/*
 * Handles a track info result for the AudioItem it was built with by writing the outer activity's
 * trackInfo fields and then showing dialog 2. Title and description always come from the item.
 */
package com.mivorio.dev452380.app468571;

final class Audio63179TrackInfoCallback implements TrackInfoCallback {
	final Audio63179 outer;
	final AudioItem item;
    Audio63179TrackInfoCallback(Audio63179 activity, AudioItem item) {
		outer = activity;
		this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackData trackdata) {
		// Dialog 3 is removed first; dialog 2 is shown last, after trackInfoAvailable is set.
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings.
		if (trackdata != null) {
			outer.trackInfoArtist = trackdata.artist;
			outer.trackInfoAlbum = trackdata.album;
			outer.trackInfoYear = trackdata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.trackInfoAvailable = true;
		outer.showDialog(2);
	}
}
