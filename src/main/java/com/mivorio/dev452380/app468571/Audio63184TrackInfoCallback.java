/*
 * Fills Audio63184's track info fields from an item and its fetched track data. It first dismisses
 * the progress dialog and clears the request, then shows the track info dialog.
 */
package com.mivorio.dev452380.app468571;

final class Audio63184TrackInfoCallback implements TrackInfoCallback {
	final Audio63184 activity;
	final AudioItem item;

	Audio63184TrackInfoCallback(Audio63184 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackData trackinfo) {
		activity.removeDialog(Audio63184.DIALOG_TRACKINFO_PROGRESS);
		activity.clearTrackInfoRequest();
		activity.trackInfoTitle = item.title;
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			// Null track data blanks artist, album and year, but the dialog is still shown.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		// The flag is set before showDialog is called, and after every info field and the scroll
		// reset.
		activity.showingTrackInfo = true;
		activity.showDialog(Audio63184.DIALOG_TRACK_INFO);
	}
}
