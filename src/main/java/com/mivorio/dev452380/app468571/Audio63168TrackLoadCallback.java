package com.mivorio.dev452380.app468571;

final class Audio63168TrackLoadCallback
  implements MetadataFetchTask.LoadCallback
{
  final Audio63168 activity;
  final AudioItem item;

  Audio63168TrackLoadCallback(Audio63168 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackMetadata metadata)
  {
    this.activity.showTrackInfoDialog(this.item, metadata);
  }

  @Override
  public final void onError(String uri, int code)
  {
    // Only codes -3 and -1 keep the uri in lastBadUrl. Other error codes are ignored.
    if ((code == -3) || (code == -1))
      this.activity.lastBadUrl = uri;
  }
}
