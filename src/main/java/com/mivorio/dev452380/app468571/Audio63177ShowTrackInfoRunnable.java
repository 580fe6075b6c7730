/*
 * Closes dialog 3 on Audio63177, clears the request through a static helper, fills the trackInfo
 * fields from the item and opens dialog 2.
 */
package com.mivorio.dev452380.app468571;

/**
 * Shows track info with only title and description; all other fields are empty.
 */
final class Audio63177ShowTrackInfoRunnable implements Runnable
{
	final Audio63177 outer;
	final AudioItem item;

	Audio63177ShowTrackInfoRunnable(Audio63177 activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio63177.clearTrackInfoRequest(outer);

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		// The scroll reset and the showingTrackInfo flag come after the fields are set, just
		// before dialog 2 is shown.
		Audio63177.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
