/*
 * Shows track info on Audio63188 from the AudioItem alone, with no lookup result. It takes the
 * same steps as the track-info callback given a null result, so artist, album and year are blank.
 */
package com.mivorio.dev452380.app468571;

final class Audio63188TrackInfoRunnable implements Runnable {

	private final Audio63188 audio;
	private final AudioItem item;
	
	Audio63188TrackInfoRunnable(Audio63188 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void run() {
		audio.removeDialog(3);

		audio.trackInfoTask = null;
		audio.pendingTrackInfoItem = null;

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
