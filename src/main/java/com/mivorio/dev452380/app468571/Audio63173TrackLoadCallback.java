package com.mivorio.dev452380.app468571;

final class Audio63173TrackLoadCallback implements MetadataFetchTask.LoadCallback {
	final /* synthetic */ Audio63173 this$0;
	final /* synthetic */ AudioItem val$a;
	
	Audio63173TrackLoadCallback(Audio63173 this$0, AudioItem item) {
	   this.this$0 = this$0;
	   val$a = item;
	}
	
	@Override
	public final void onLoaded(TrackMetadata metadata) {
	   this$0.showTrackInfo(val$a, metadata);
	}
	
	@Override
	public final void onError(String uri, int statusCode) {
		// Only status codes -3 and -1 keep the uri in lastBadUrl. Other failures are
		// ignored.
		if ((statusCode == -3) || (statusCode == -1)) {
			this$0.lastBadUrl = uri;
		}
	}
}
