package com.mivorio.dev452380.app468571;

/**
 * Handles one item's track info result by closing the loading dialog, filling the activity's
 * fields and opening the track info dialog.
 */
final class TrackInfoCallbackImpl implements TrackInfoCallback
{
	final Audio63186 activity;
	final AudioItem item;

	TrackInfoCallbackImpl(Audio63186 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackData trackData)
	{
		// dismiss the track info loading dialog
		activity.removeDialog(3);
		
		activity.infoTask = null; // end the pending request
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		// A null result is allowed: artist, album and year are then set to empty strings, so the
		// dialog always shows the item title and description.
		if (trackData != null)
		{
			activity.trackInfoArtist = trackData.artist;
			activity.trackInfoAlbum = trackData.album;
			activity.trackInfoYear = trackData.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Scroll position is reset for the new track, and showingTrackInfo is raised before
		// showDialog(2).
		activity.trackInfoScrollY = 0;
		
		activity.showingTrackInfo = true;
		
		// show the track info dialog
		activity.showDialog(2);
	}
}
