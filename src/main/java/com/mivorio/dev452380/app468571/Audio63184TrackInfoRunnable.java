/*
 * Opens the track info dialog for an item without fetched data. It removes the progress dialog,
 * calls clearTrackInfoRequest, fills the title and description from the item, blanks the rest and
 * shows DIALOG_TRACK_INFO.
 */
package com.mivorio.dev452380.app468571;

final class Audio63184TrackInfoRunnable implements Runnable {
	final Audio63184 activity;
	final AudioItem item;

	Audio63184TrackInfoRunnable(Audio63184 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio63184.DIALOG_TRACKINFO_PROGRESS);
		activity.clearTrackInfoRequest();
		// Sets the same fields as the null-info case in Audio63184TrackInfoCallback.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		// The flag is set before showDialog, so it is already true when the dialog is built.
		activity.showingTrackInfo = true;
		activity.showDialog(Audio63184.DIALOG_TRACK_INFO);
	}
}
