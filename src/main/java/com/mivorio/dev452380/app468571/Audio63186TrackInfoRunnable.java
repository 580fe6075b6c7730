package com.mivorio.dev452380.app468571;

/**
 * Fills the activity's track info fields from the item alone, leaving artist, album, year and
 * shoutcast empty, then opens the track info dialog.
 */
final class Audio63186TrackInfoRunnable implements Runnable
{
	final Audio63186 activity;
	final AudioItem item;

	Audio63186TrackInfoRunnable(Audio63186 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// dismiss the track info loading dialog
		activity.removeDialog(3);
		
		activity.infoTask = null; // end the pending request
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Resets scrolling so the dialog opens at the top; showingTrackInfo is raised before
		// showDialog(2).
		activity.trackInfoScrollY = 0;
		
		activity.showingTrackInfo = true;
		
		// show the track info dialog
		activity.showDialog(2);
	}
}
