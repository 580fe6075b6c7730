/*
 * Reads a bundled asset's tags in the background with MediaMetadataRetriever and hands the result,
 * or null on failure, to a TrackInfoCallback once the work is done.
 */
package com.mivorio.dev452380.app468571;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, opened with getAssets().openFd(...), and closes it.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackData> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackData doInBackground(AssetFileDescriptor... afds) {
        // Only the first descriptor is read.
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The descriptor from openFd can cover a larger file, so the start offset and length
            // limit the retriever to this asset's bytes.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return StreamInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            // Any runtime failure gives null, so the callback takes its no-data branch.
            return null;
        } finally {
            // Runs on every path, success or failure.
            StreamInfoTask.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // Nothing more to do with it
            }
        }
    }

    @Override
    protected void onPostExecute(TrackData data) {
        // AsyncTask calls this on the main thread and skips it for a cancelled task, so a
        // cancelled lookup never reaches the callback.
        callback.onTrackInfo(data);
    }
}
