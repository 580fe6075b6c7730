package com.mivorio.dev452380.app468571;

final class Audio63184$18 implements Runnable {
	final Audio63184 this$0;
	final AudioItem item;

	Audio63184$18(Audio63184 audio63184, AudioItem audioitem) {
		this$0 = audio63184;
		item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio63184.access$5300(this$0);
		// Sets the same fields as the null-info case in Audio63184$17, but access$5500 runs before
		// the fields are set rather than after.
		Audio63184.access$5500(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio63184.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
