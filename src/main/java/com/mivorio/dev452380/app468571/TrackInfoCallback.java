package com.mivorio.dev452380.app468571;

/**
 * Result of AssetInfoTask and StreamInfoTask, delivered on the UI thread. data is null when the
 * track has no tags or could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackData data);
}
