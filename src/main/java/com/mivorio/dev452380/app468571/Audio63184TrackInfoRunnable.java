package com.mivorio.dev452380.app468571;

final class Audio63184TrackInfoRunnable implements Runnable {
	final Audio63184 this$0;
	final AudioItem item;

	Audio63184TrackInfoRunnable(Audio63184 audio63184, AudioItem audioitem) {
		this$0 = audio63184;
		item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.clearTrackInfoRequest();
		// Sets the same fields as the null-info case in Audio63184TrackInfoCallback.
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.resetTrackInfoScroll();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
