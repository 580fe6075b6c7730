package com.mivorio.dev452380.app468571;

/**
 * Fills the track info fields for one audio item and shows the dialog, falling back to the item's
 * own data.
 */
final class Audio63171TrackInfoListener implements TrackInfoCallback {
	/*
	 * Shows the track info dialog with the received data, or with what the audio item has if there is none
	 */
	@Override
	public final void onTrackInfo(TrackData mdata) {
		activity.removeDialog(3);
		activity.clearTrackInfoRequest();

		activity.trackInfoTitle = item.title;
		// Null data clears artist, album and year so that values from an earlier track are not
		// shown.
		if (mdata != null) {
			activity.trackInfoArtist = mdata.artist;
			activity.trackInfoAlbum = mdata.album;
			activity.trackInfoYear = mdata.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	// reference to the activity
	final Audio63171 activity;

	// the audio item
	final AudioItem item;

	/*
	 * Constructor
	 */
	Audio63171TrackInfoListener(Audio63171 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
}
