/*
 * doInBackground opens a MediaMetadataRetriever on the first URI and returns readTags' result, or
 * null on failure. onPostExecute hands that result to the callback, so a null means either an
 * unreadable source or one with no tags.
 */
package com.mivorio.dev452380.app468571;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track by its URI: an http(s) URL or a local file path.
 */
public class StreamInfoTask extends MetadataTask<String, TrackData> {
    private final TrackInfoCallback callback;

    public StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackData doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URI is read; at least one must be passed.
            String uri = uris[0];
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // URLs use the overload taking request headers; an empty map adds none.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Released in finally, so the retriever is freed on success and on failure.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackData data) {
        callback.onTrackInfo(data);
    }

    /** Null when the source carries none of the four tags. */
    static TrackData readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // One tag is enough, e.g. only a year gives TrackData with three null fields.
        if (title == null && artist == null && album == null && year == null) {
            return null;
        }
        return new TrackData(title, artist, album, year);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Already released
        }
    }
}
