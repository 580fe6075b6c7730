package com.mivorio.dev452380.app468571;

/**
 * Shows track info with only title and description; all other fields are empty.
 */
final class ShowTrackInfoRunnable implements Runnable
{
	final Audio63177 outer;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio63177 song, AudioItem item)
	{
		outer = song;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio63177.dismissTrackInfoProgress(outer);

		// Reset runs before the fields are filled, so it cannot clear them.
		Audio63177.resetTrackInfo(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		Audio63177.updateTrackInfoView(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
