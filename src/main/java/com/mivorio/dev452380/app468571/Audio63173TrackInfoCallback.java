/*
 * Handles the tag-reading result for one item on Audio63173. It closes the getting-info dialog,
 * fills the trackInfo fields and opens the track-info dialog.
 */
package com.mivorio.dev452380.app468571;

final class Audio63173TrackInfoCallback implements TrackInfoCallback {
	final Audio63173 activity;
	final AudioItem item;
	
	Audio63173TrackInfoCallback(Audio63173 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackData track) {
		activity.removeDialog(Audio63173.ID_DIALOG_GETTING_INFO);
		Audio63173.resetTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		// Null track data blanks artist, album and year, so values from an earlier track are not
		// kept. Title and description always come from the item.
		if (track != null) {
			activity.trackInfoArtist = track.artist;
			activity.trackInfoAlbum = track.album;
			activity.trackInfoYear = track.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Stream text is always empty on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio63173.resetTrackInfoScroll(activity);
		// Set after every field is filled and just before the dialog is shown.
		activity.showingTrackInfo = true;
		activity.showDialog(Audio63173.ID_DIALOG_TRACK_INFO);
	}
}
