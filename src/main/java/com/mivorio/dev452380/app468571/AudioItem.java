package com.mivorio.dev452380.app468571;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file in the playlist folder, a remote file, a live stream, or
 * a remote playlist that PlaylistBuilder expands into its entries. Parcelable so that screens can
 * keep it in their saved state and hand it to SetRingtoneService.
 */
public class AudioItem implements Parcelable {
    /** Track types, named in the AudioNNNNN_track_types arrays in lower case. */
    public enum TrackType {
        ASSET, REMOTE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** "asset", "remote", "stream" or "playlist"; anything else by the look of the uri. */
        static TrackType fromString(String type, String uri) {
            if (type != null) {
                for (TrackType t : values()) {
                    if (t.name().equalsIgnoreCase(type.trim())) {
                        return t;
                    }
                }
            }
            return uri != null && uri.contains("://") ? REMOTE : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** A sentinel that is the same track as no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameTrack(b));
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** A track with an http(s) uri: it has a link to share, and can be downloaded if not live. */
    public boolean isRemote() {
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isDownloadable() {
        return isRemote() && !trackType.isLiveStream();
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && other != EMPTY && this != EMPTY && uri != null && uri.equals(other.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            AudioItem item = new AudioItem(uri, title, in.readString(), TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
