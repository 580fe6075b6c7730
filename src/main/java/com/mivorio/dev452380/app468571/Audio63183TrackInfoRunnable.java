/*
 * Shows the track info dialog for an item when no track data was fetched. It removes the progress
 * dialog and calls clearTrackInfo, then fills the title and description from the item and blanks
 * every other field.
 */
package com.mivorio.dev452380.app468571;

/*package*/ final class Audio63183TrackInfoRunnable implements Runnable {

final Audio63183 activity;
final AudioItem item;

Audio63183TrackInfoRunnable(Audio63183 audio, AudioItem extra) {
	activity = audio;
	item = extra;
}

/**
 * Same as the track-info callback without track data.
 */
@Override
public final void run() {
	activity.removeDialog(Audio63183.DIALOG_GETTING_TRACK_INFO);
	activity.clearTrackInfo();
	activity.trackInfoTitle = item.title;
	activity.trackInfoArtist = "";
	activity.trackInfoAlbum = "";
	activity.trackInfoYear = "";
	activity.trackInfoShoutcast = "";
	activity.trackInfoDescription = item.description;
	activity.resetTrackInfoScroll();
	// The flag is set before showDialog, so it is already true when the dialog is built.
	activity.showingTrackInfo = true;
	activity.showDialog(Audio63183.DIALOG_TRACK_INFO);
}
}
