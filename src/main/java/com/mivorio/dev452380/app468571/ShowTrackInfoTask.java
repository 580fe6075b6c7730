package com.mivorio.dev452380.app468571;

/**
 * Shows track info built only from the audio item, with artist, album, year and shoutcast left
 * blank.
 */
final class ShowTrackInfoTask implements Runnable {
	/*
	 * Shows the track info dialog using only the audio item's data
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfoRequest();

		// get what info we can from the audioItem
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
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
	ShowTrackInfoTask(Audio63171 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
}
