/*
 * Opens Audio63173's track-info dialog with only the item's title and description, for when no
 * track data can be read.
 */
package com.mivorio.dev452380.app468571;

final class Audio63173TrackInfoRunnable implements Runnable {
	final Audio63173 activity;
	final AudioItem item;
	
	Audio63173TrackInfoRunnable(Audio63173 activity, AudioItem item) {
	   this.activity = activity;
	   this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(Audio63173.ID_DIALOG_GETTING_INFO);
		Audio63173.resetTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		// These fields are blanked so nothing from an earlier track shows.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio63173.resetTrackInfoScroll(activity);
		// Set once all fields are filled, right before the dialog opens.
		activity.showingTrackInfo = true;
		activity.showDialog(Audio63173.ID_DIALOG_TRACK_INFO);
	}
}
