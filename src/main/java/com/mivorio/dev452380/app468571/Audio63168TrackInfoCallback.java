/*
 * Delivers a finished track-info lookup to Audio63168. It closes progress dialog 3 and calls the
 * activity's stopTrackInfoLoading, then copies the item's title and description and the result's
 * artist, album and year into trackInfo fields, resets the scroll and opens dialog 2.
 */
package com.mivorio.dev452380.app468571;

final class Audio63168TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio63168 activity;
  final AudioItem item;

  Audio63168TrackInfoCallback(Audio63168 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackData trackData)
  {
    this.activity.removeDialog(3);
    Audio63168.stopTrackInfoLoading(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    if (trackData != null)
    {
      this.activity.trackInfoArtist = trackData.artist;
      this.activity.trackInfoAlbum = trackData.album;
      this.activity.trackInfoYear = trackData.year;
    }
    else
    {
      // A null result blanks these so values from an earlier track do not remain.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio63168.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
