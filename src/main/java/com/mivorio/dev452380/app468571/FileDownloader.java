/*
 * Runs file downloads on a background queue and reports each one to in-process listeners through
 * local broadcasts. Start intents carry a source URL, a destination path and options;
 * onHandleIntent handles them one at a time on the worker thread and calls downloadFile, which
 * holds a Wi-Fi lock while Downloader writes the file and a ProgressReporter sends progress.
 * Cancel intents are caught in onStartCommand on the main thread, so they take effect during a
 * running download by setting flags that the worker and the reporter read. The volatile fields
 * url, timestamp and cancelled are the state the two threads share.
 */
package com.mivorio.dev452380.app468571;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public static final String ACTION_DOWNLOADING = "com.mivorio.dev452380.app468571.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = "com.mivorio.dev452380.app468571.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_PROGRESS = "com.mivorio.dev452380.app468571.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_ERROR = "com.mivorio.dev452380.app468571.FileDownloader.broadcast.ERROR";
    public static final String ACTION_CANCELLED = "com.mivorio.dev452380.app468571.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_CANCEL = "com.mivorio.dev452380.app468571.FileDownloader.action.CANCEL";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev452380.app468571.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev452380.app468571.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev452380.app468571.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev452380.app468571.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev452380.app468571.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev452380.app468571.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev452380.app468571.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev452380.app468571.extra.TOTAL_BYTES";

    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev452380.app468571.extra.TIMESTAMP";
    /**
     * Set in onCreate, and every broadcast method uses it, so none of them may run before the
     * service is created.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                boolean accept = true;
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                long timestampParam = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel request older than the running download is ignored
                if (timestampParam != 0 && timestamp != 0) {
                    accept = (timestampParam >= timestamp);
                }
                // Example: with a running download stamped 1000, a cancel stamped 900 is ignored,
                // while one stamped 1200 or carrying no stamp is accepted. A null URL extra
                // cancels whatever is running, but an empty or different URL is ignored.
                if ((url != null && (url.length() == 0 || !url.equals(this.url))) || !accept) return super.onStartCommand(intent, flags, startId);

                // Setting both flags makes the worker report cancelled once downloadFile returns,
                // and makes the reporter stop sending progress.
                cancelled = true;
                if (progressReporter != null) {
                    progressReporter.cancelled = true;
                }
                broadcastCancelled(this.url, intent);
                stopSelf();
            }
        }
        // Every intent, cancels included, is still queued here; onHandleIntent skips the queued
        // cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Written by the worker thread in onHandleIntent and read by onStartCommand on the main
     * thread, which is why these fields are volatile.
     */
    private volatile String url;
    private volatile long timestamp;
    private volatile boolean cancelled;

    @Override
    public void onDestroy() {
        // Flagging cancellation here makes the reporter hand back true to its caller if the
        // service is torn down mid-download.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Replaced for each download and null until the first one starts; onStartCommand and onDestroy
     * reach it to flag cancellation.
     */
    ProgressReporter progressReporter;

    private File downloadFile(String url, String destination, String acceptedMimeTypes, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (url == null || destination == null) return null;
        File destFile = new File(destination);
        // When the destination is a directory, the file name is guessed from the URL; for example,
        // a URL ending in /files/report.pdf saves to that directory as report.pdf.
        if (destFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(url, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destFile = new File(destFile, fileName);
        }

        // With overwrite off, an existing file is returned untouched, and onHandleIntent then
        // reports it as downloaded without fetching anything.
        if (!overwrite && destFile.exists()) {
            return destFile;
        }

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wl != null) {
                // A lock that is not reference-counted is freed by a single release, which the
                // finally block does whenever the lock is held.
                wl.setReferenceCounted(false);
                try {
                    // If acquiring throws UnsupportedOperationException, the error is logged and
                    // the download goes on without the lock.
                    wl.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            broadcastDownloading(url, destFile.getAbsolutePath(), originalIntent);
            // The reporter gets a copy of the intent so that its progress broadcasts carry the
            // original extras.
            progressReporter = new ProgressReporter(url, new Intent(originalIntent));
            Downloader.download(url, destFile, acceptedMimeTypes, unacceptableMimeTypes, progressReporter);
            return destFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(url, e.getMessage(), originalIntent);
            return null;
        } finally {
            if (wl != null) {
                if (wl.isHeld()) {
                    wl.release();
                }
            }
        }
    }

    private void broadcastDownloading(String from, String to, Intent intent) {
        Intent message = new Intent();
        message.setAction(ACTION_DOWNLOADING);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            // The original extras are copied first, so the FROM_URI and TO_PATH values set below
            // override any extras of the same name.
            message.putExtras(intent.getExtras());
        }
        message.putExtra(FileDownloader.EXTRA_FROM_URI, from);
        message.putExtra(FileDownloader.EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(message);
    }

    private void broadcastError(String from, String error, Intent intent) {
        Intent message = new Intent();
        message.setAction(ACTION_ERROR);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            message.putExtras(intent.getExtras());
        }
        message.putExtra(FileDownloader.EXTRA_FROM_URI, from);
        message.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, error);
        broadcastManager.sendBroadcast(message);
    }

    private void broadcastCancelled(String from, Intent intent) {
        Intent message = new Intent();
        message.setAction(ACTION_CANCELLED);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            message.putExtras(intent);
        }
        message.putExtra(FileDownloader.EXTRA_FROM_URI, from);
        broadcastManager.sendBroadcast(message);
    }

    final class ProgressReporter implements Downloader.ProgressListener {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // Report every 5% of the total, but no more often than every 2 MB
        @Override
        public final int getChunkSize() {
            // Example: a 100 MiB total (104857600 bytes) gives 5242880 bytes per report, while a
            // 10 MiB total gives 524288, so the 2097152 floor wins; it also wins while the total
            // is still 0.
            return Math.max((int)(totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            // Returns the cancelled flag so the caller sees a cancellation at the next progress
            // step; once the flag is set, no more progress is broadcast.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    private void broadcastProgress(String from, long progress, long total, Intent intent) {
        Intent message = new Intent();
        message.setAction(ACTION_PROGRESS);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            message.putExtras(intent.getExtras());
        }
        message.putExtra(FileDownloader.EXTRA_FROM_URI, from);
        message.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, progress);
        message.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, total);
        broadcastManager.sendBroadcast(message);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was already acted on in onStartCommand, so its queued copy is skipped here.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        url = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String destination = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeaderOverride = intent.getStringExtra(FileDownloader.EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (url == null || destination == null) {
            broadcastError(url, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File destFile = downloadFile(url, destination, acceptHeaderOverride, unacceptableMimeTypes, overwrite, intent);
        // Cancellation is checked before success, so a download stopped midway is reported as
        // cancelled whatever downloadFile returned.
        if (cancelled) {
            broadcastCancelled(url, intent);
            return;
        }
        // A null result means downloadFile has already broadcast the error, so nothing more is
        // sent.
        if (destFile != null) {
            Intent message = new Intent();
            message.setAction(ACTION_DOWNLOADED);
            message.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                message.putExtras(intent.getExtras());
            }
            message.putExtra(FileDownloader.EXTRA_FROM_URI, url);
            message.putExtra(FileDownloader.EXTRA_TO_PATH, destFile.getAbsolutePath());
            broadcastManager.sendBroadcast(message);
        }
    }
}
