package com.mivorio.dev452380.app468571;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches the status page ("/7.html") of a live stream's server and reads it into a
 * TrackMetadata. The page is one comma-separated line: current listeners, stream status, peak
 * listeners, max listeners, unique listeners, bitrate, song title.
 * A failure first reports onError(streamUri, code), then onLoaded(TrackMetadata.empty()), so the
 * screen always closes its progress dialog. ERROR_BAD_URL and ERROR_NO_STATUS_PAGE mean that the
 * stream has no usable status page; ERROR_IO is a transient failure.
 */
public class MetadataFetchTask extends MetadataTask<String, TrackMetadata> {
    public static final int ERROR_BAD_URL = -1;
    public static final int ERROR_IO = -2;
    public static final int ERROR_NO_STATUS_PAGE = -3;

    public interface LoadCallback {
        void onLoaded(TrackMetadata metadata);

        void onError(String uri, int code);
    }

    private final LoadCallback callback;
    private String uri;
    private int error;

    public MetadataFetchTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(uri);
            if (!"http".equals(streamUrl.getProtocol()) && !"https".equals(streamUrl.getProtocol())) {
                error = ERROR_BAD_URL;
                return null;
            }
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // The servers give the status page to browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_NO_STATUS_PAGE;
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) > 0 && !isCancelled()) {
                    body.write(buffer, 0, count);
                }
            }
            TrackMetadata metadata = parse(body.toString("UTF-8"));
            if (metadata == null) {
                error = ERROR_NO_STATUS_PAGE;
            }
            return metadata;
        } catch (MalformedURLException e) {
            error = ERROR_BAD_URL;
            return null;
        } catch (IOException e) {
            error = ERROR_IO;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (error != 0) {
            callback.onError(uri, error);
        }
        callback.onLoaded(metadata != null ? metadata : TrackMetadata.empty());
    }

    /**
     * Null when the page is not a status line of seven fields with six numbers.
     */
    static TrackMetadata parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackMetadata metadata = new TrackMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
