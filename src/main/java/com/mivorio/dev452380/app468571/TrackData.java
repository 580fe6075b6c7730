package com.mivorio.dev452380.app468571;

/**
 * Tags of a track read by AssetInfoTask or StreamInfoTask. A null TrackData means no tags.
 */
public class TrackData {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    TrackData(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
