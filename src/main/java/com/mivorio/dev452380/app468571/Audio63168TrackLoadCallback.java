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
    // Only ERROR_NO_STATUS_PAGE and ERROR_BAD_URL keep the uri in lastBadUrl. Other error codes
    // are ignored.
    if ((code == MetadataFetchTask.ERROR_NO_STATUS_PAGE) || (code == MetadataFetchTask.ERROR_BAD_URL))
      this.activity.lastBadUrl = uri;
  }
}
