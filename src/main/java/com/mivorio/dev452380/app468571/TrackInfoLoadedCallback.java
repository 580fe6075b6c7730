/*
 * Callback that closes the wait dialog, clears the pending request and opens the track info dialog
 * for the item. Artist, album and year come from trackData when it is non-null and are blanked
 * otherwise. The title and description always come from the item, and the shoutcast field is
 * always blanked.
 */
package com.mivorio.dev452380.app468571;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio63172 owner;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Audio63172 ac, AudioItem ai) { owner = ac; item = ai; }
	
	@Override
	public final void onTrackInfo(TrackData trackData) {
		owner.removeDialog(Audio63172.TRACK_INFO_WAIT_DIALOG);
		owner.clearTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		if (trackData != null) {
			owner.trackInfoArtist = trackData.artist;
			owner.trackInfoAlbum = trackData.album;
			owner.trackInfoYear = trackData.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio63172.TRACK_INFO_DIALOG);
	}
}
