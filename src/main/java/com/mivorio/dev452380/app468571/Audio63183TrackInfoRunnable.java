package com.mivorio.dev452380.app468571;

/*package*/ final class Audio63183TrackInfoRunnable implements Runnable {

final Audio63183 Audio63183;
final AudioItem item;

Audio63183TrackInfoRunnable(Audio63183 audio, AudioItem extra) {
	Audio63183 = audio;
	item = extra;
}

/**
 * Same as the track-info callback without track data.
 */
@Override
public final void run() {
	Audio63183.removeDialog(3);
	Audio63183.clearTrackInfo();
	Audio63183.trackInfoTitle = item.title;
	Audio63183.trackInfoArtist = "";
	Audio63183.trackInfoAlbum = "";
	Audio63183.trackInfoYear = "";
	Audio63183.trackInfoShoutcast = "";
	Audio63183.trackInfoDescription = item.description;
	Audio63183.resetTrackInfoScroll();
	Audio63183.showingTrackInfo = true;
	Audio63183.showDialog(2);
}
}
