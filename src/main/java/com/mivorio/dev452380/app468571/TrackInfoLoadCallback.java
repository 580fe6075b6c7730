/*
 * Receives track info for one audio item, closes dialog 3, clears the pending request, fills the
 * activity's track-info fields from the item and the track, and then opens dialog 2.
 */
package com.mivorio.dev452380.app468571;

/** Implements TrackInfoCallback */
final class TrackInfoLoadCallback implements TrackInfoCallback
{
	final Audio63177 outer;
	final AudioItem item;

	TrackInfoLoadCallback(Audio63177 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackData track)
	{
		outer.removeDialog(3);
		Audio63177.clearTrackInfoRequest(outer);

		outer.trackInfoTitle = item.title;
		if (null != track)
		{
			outer.trackInfoArtist = track.artist;
			outer.trackInfoAlbum = track.album;
			outer.trackInfoYear = track.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		Audio63177.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
