package com.mivorio.dev452380.app468571;

/*package*/ final class Audio63183TrackInfoCallback implements TrackInfoCallback {

final Audio63183 Audio63183;
final AudioItem item;

Audio63183TrackInfoCallback(Audio63183 audio, AudioItem extra) {
	Audio63183 = audio;
	item = extra;
}

/**
 * A null trackData leaves artist, album and year blank. Title and description always come from the
 * item.
 */
@Override
public final void onTrackInfo(TrackData trackData) {
	Audio63183.removeDialog(3);
	Audio63183.clearTrackInfo();
	Audio63183.trackInfoTitle = item.title;
	if (trackData != null) {
		Audio63183.trackInfoArtist = trackData.artist;
		Audio63183.trackInfoAlbum = trackData.album;
		Audio63183.trackInfoYear = trackData.year;
	} else {
		Audio63183.trackInfoArtist = "";
		Audio63183.trackInfoAlbum = "";
		Audio63183.trackInfoYear = "";
	}
	Audio63183.trackInfoShoutcast = "";
	Audio63183.trackInfoDescription = item.description;
	// Every field is set before resetTrackInfoScroll, and showingTrackInfo is set before the dialog is
	// shown.
	Audio63183.resetTrackInfoScroll();
	Audio63183.showingTrackInfo = true;
	Audio63183.showDialog(2);				
}
}
