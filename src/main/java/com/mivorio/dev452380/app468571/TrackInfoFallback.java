/*
 * Runnable that closes the track-info wait dialog, clears the pending request and opens the track
 * info dialog. The dialog shows only the item's title and description, with the artist, album,
 * year and shoutcast fields blanked.
 */
package com.mivorio.dev452380.app468571;

final class TrackInfoFallback implements Runnable {
	final Audio63172 owner;
	final AudioItem item;
	
	TrackInfoFallback(Audio63172 ac, AudioItem ai) { owner = ac; item = ai; }
	
	@Override
	public final void run() {
		owner.removeDialog(Audio63172.TRACK_INFO_WAIT_DIALOG);
		owner.clearTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio63172.TRACK_INFO_DIALOG);
	}
}
