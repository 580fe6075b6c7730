/*
 * Fallback for Audio63168 when no tags can be read. It closes dialog 3, stops loading through the
 * activity's static helper, fills the trackInfo fields from the item and opens dialog 2.
 */
package com.mivorio.dev452380.app468571;

final class Audio63168TrackInfoRunnable
  implements Runnable
{
  final Audio63168 activity;
  final AudioItem item;

  Audio63168TrackInfoRunnable(Audio63168 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This shows the same dialog as the track-info callback, but with item fields only.
    this.activity.removeDialog(3);
    Audio63168.stopTrackInfoLoading(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // Artist, album, year and stream text are blanked, so values left from an earlier track do not
    // appear.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio63168.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
