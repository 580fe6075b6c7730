package com.mivorio.dev452380.app468571;

final class Audio63173TrackInfoRunnable implements Runnable {
	final /* synthetic */ Audio63173 this$0;
	final /* synthetic */ AudioItem val$a;
	
	Audio63173TrackInfoRunnable(Audio63173 this$0, AudioItem item) {
	   this.this$0 = this$0;
	   val$a = item;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio63173.resetTrackInfo(this$0);
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		Audio63173.resetTrackInfoScroll(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
