/*
 * Receives fetched track data for an item and shows it in Audio63183's track info dialog. It
 * dismisses the progress dialog and clears the request, takes the title and description from the
 * item, and takes artist, album and year from the result.
 */
package com.mivorio.dev452380.app468571;

/*package*/ final class Audio63183TrackInfoCallback implements TrackInfoCallback {

final Audio63183 activity;
final AudioItem item;

Audio63183TrackInfoCallback(Audio63183 audio, AudioItem extra) {
	activity = audio;
	item = extra;
}

@Override
public final void onTrackInfo(TrackData trackData) {
	activity.removeDialog(Audio63183.DIALOG_GETTING_TRACK_INFO);
	activity.clearTrackInfo();
	activity.trackInfoTitle = item.title;
	if (trackData != null) {
		activity.trackInfoArtist = trackData.artist;
		activity.trackInfoAlbum = trackData.album;
		activity.trackInfoYear = trackData.year;
	} else {
		// A null result still shows the dialog, with artist, album and year blanked so an earlier
		// track's values are not shown.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
	}
	// The shoutcast field is cleared whether or not data arrived.
	activity.trackInfoShoutcast = "";
	activity.trackInfoDescription = item.description;
	// Every field is set before resetTrackInfoScroll, and showingTrackInfo is set before the dialog is
	// shown.
	activity.resetTrackInfoScroll();
	activity.showingTrackInfo = true;
	activity.showDialog(Audio63183.DIALOG_TRACK_INFO);				
}
}
