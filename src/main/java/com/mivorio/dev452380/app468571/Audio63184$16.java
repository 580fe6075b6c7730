package com.mivorio.dev452380.app468571;

final class Audio63184$16 implements DownloadTask.DownloadListener {
	final Audio63184 this$0;
	final AudioItem item;

	Audio63184$16(Audio63184 audio63184, AudioItem audioitem) {
		this$0 = audio63184;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackResult trackresult) {
		Audio63184.access$3300(this$0, item, trackresult);
	}

	@Override
	public final void onFailure(String html, int code) {
		// Only codes -3 and -1 keep the returned html on the activity. Other failure codes are
		// ignored.
		if (code == -3 || code == -1) {
			this$0.lastBadHtml = html;
		}
	}
}
