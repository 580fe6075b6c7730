package com.mivorio.dev452380.app468571;

final class Audio63184TrackInfoCallback implements TrackInfoCallback {
	final Audio63184 this$0;
	final AudioItem item;

	Audio63184TrackInfoCallback(Audio63184 audio63184, AudioItem audioitem) {
		this$0 = audio63184;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackData trackinfo) {
		// Dialog 3 is removed before dialog 2 opens.
		this$0.removeDialog(3);
		this$0.clearTrackInfoRequest();
		this$0.trackInfoTitle = item.title;
		// A null trackinfo blanks artist, album and year instead of keeping the previous track's
		// values.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The shoutcast field is always cleared.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.resetTrackInfoScroll();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
