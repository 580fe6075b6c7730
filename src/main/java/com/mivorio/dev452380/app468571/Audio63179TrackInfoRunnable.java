/*
 * Shows track info for an item without any fetched data: the outer activity's fields take the
 * item's title and description, all other fields are emptied, and dialog 2 is shown.
 */
package com.mivorio.dev452380.app468571;

final class Audio63179TrackInfoRunnable implements Runnable {
	final Audio63179 outer;
	final AudioItem item;
	Audio63179TrackInfoRunnable(Audio63179 activity, AudioItem item) {
        outer = activity;
        this.item = item;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.trackInfoAvailable = true;
		outer.showDialog(2);
	}
}
