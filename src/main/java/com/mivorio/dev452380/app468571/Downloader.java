package com.mivorio.dev452380.app468571;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HTTP. The data goes to a ".part" file that is renamed to the
 * destination only when it is complete, so the destination never holds a partial download.
 */
public final class Downloader {
    public interface ProgressListener {
        /** Bytes between two onProgress calls. */
        int getChunkSize();

        /** Returns true to cancel the download. */
        boolean onProgress(long bytes);

        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    /**
     * Throws IOException, with a message, on an HTTP error, an unacceptable Content-Type or a
     * failed transfer. A cancelled download returns without a file.
     */
    public static void download(String url, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        File partFile = new File(dest.getPath() + ".part");
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                }
            }
            long length = connection.getContentLength();
            listener.setTotalBytes(Math.max(length, 0));
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                long nextReport = listener.getChunkSize();
                int count;
                while (!cancelled && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    total += count;
                    if (total >= nextReport) {
                        cancelled = listener.onProgress(total);
                        nextReport = total + listener.getChunkSize();
                    }
                }
                if (!cancelled && length > 0 && total < length) {
                    throw new IOException("Download incomplete, " + total + " of " + length + " bytes: " + url);
                }
                if (!cancelled) {
                    listener.onProgress(total);
                }
            }
            if (!cancelled && !partFile.renameTo(dest)) {
                throw new IOException("Unable to write " + dest);
            }
        } finally {
            partFile.delete();
            connection.disconnect();
        }
    }
}
