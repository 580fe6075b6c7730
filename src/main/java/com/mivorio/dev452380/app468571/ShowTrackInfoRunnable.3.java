package com.mivorio.dev452380.app468571;

/**
 * Shows track info with only the item's title and description; all fetched fields are blank.
 */
final class ShowTrackInfoRunnable implements Runnable
{
	final Audio63186 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio63186 audio63186, AudioItem audioitem)
	{
		activity = audio63186;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// dismiss the track info loading dialog
		activity.removeDialog(3);
		
		activity.resetTrackInfo(); // clear any previous values
		// Cleared before the fields are filled, so no cached values show.
		activity.clearTrackInfoCache();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoDisplay();
		
		activity.showingTrackInfo = true;
		
		// show the track info dialog
		activity.showDialog(2);
	}
}
