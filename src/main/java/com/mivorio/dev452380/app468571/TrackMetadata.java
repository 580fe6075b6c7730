package com.mivorio.dev452380.app468571;

/**
 * A live stream's status as its server's status page reports it. empty() is the shared "no data"
 * sentinel, compared by reference.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    String songTitle = "";
    /** Non-zero while the stream is on the air. */
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** Never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
