/*
 * Shows a finished track-info lookup on Audio63188. It closes dialog 3, fills the info fields from
 * the item and the TrackData, resets scrolling to the top, and opens dialog 2.
 */
package com.mivorio.dev452380.app468571;

final class Audio63188TrackInfoCallback implements TrackInfoCallback {

	private final Audio63188 audio;
	private final AudioItem item;
	
	Audio63188TrackInfoCallback(Audio63188 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackData trackData) {
		audio.removeDialog(3);

		audio.trackInfoTask = null;
		audio.pendingTrackInfoItem = null;

		audio.trackInfoTitle = item.title;

		if (trackData != null) {
			audio.trackInfoArtist = trackData.artist;
			audio.trackInfoAlbum = trackData.album;
			audio.trackInfoYear = trackData.year;
		} else {
			// A null result leaves blank strings rather than nulls.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
