/*
 * Exercises the services and tasks behind a track's menu against loopback servers. It covers the
 * status-page fetch with its parsed fields and negative error codes, and downloads that are
 * refused for status or content type or cut off midway. It also covers a ringtone whose source
 * fails and an asset with no tags. Background work is made synchronous: AsyncTasks run inline, and
 * IntentServices are called through onHandleIntent. Idling the main looper afterwards delivers
 * callbacks and local broadcasts into lists that the tests compare.
 */
package com.mivorio.dev452380.app468571;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The rules under the track menu: the status page and its error codes, and refused or failed downloads. */
@RunWith(RobolectricTestRunner.class)
public class TrackMenuRulesTest {
    /**
     * Each onError call as "code uri", in order of arrival.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The metadata handed to onLoaded by the latest fetch, or null when none came.
     */
    private TrackMetadata loaded;

    @Before
    public void runTasksInline() {
        // Runs each AsyncTask's background step on the calling thread, so execute has finished its
        // network work when it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void reset() {
        // Restores the default executor so later tests are not left running tasks inline.
        ShadowPausedAsyncTask.reset();
    }

    private void fetch(String streamUri) {
        // Cleared on each call so every assertion sees only this fetch's results.
        events.clear();
        loaded = null;
        new MetadataFetchTask(new MetadataFetchTask.LoadCallback() {
            @Override
            public void onLoaded(TrackMetadata metadata) {
                loaded = metadata;
            }

            @Override
            public void onError(String uri, int code) {
                events.add(code + " " + uri);
            }
        }).execute(streamUri);
        // Delivers the result callbacks posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageIsReadAndBadStreamsGiveTheirErrorCodes() throws Exception {
        // The task reads /7.html on the stream's host. The fields are, in order, current
        // listeners, status, peak, maximum, unique listeners and bitrate, and everything after the
        // sixth comma is the title, commas included.
        try (LoopbackServer server = new LoopbackServer()
                .serve("/7.html", 200, "text/html", "<HTML><body>12,1,40,100,9,128,Artist - Song, live</body></html>")) {
            fetch(server.url("/stream"));
            assertEquals(Collections.emptyList(), events);
            assertEquals("Artist - Song, live", loaded.getSongTitle());
            assertEquals(12, loaded.currentListeners);
            assertEquals(1, loaded.streamStatus);
            assertEquals(40, loaded.peakListeners);
            assertEquals(100, loaded.maxListeners);
            assertEquals(9, loaded.uniqueListeners);
            assertEquals(128, loaded.bitrate);
        }
        // No status page, or a page that is not one: -3, and the dialog still gets the empty result
        try (LoopbackServer server = new LoopbackServer().serve("/none", 200, "text/plain", "")
                .serve("/other/7.html", 200, "text/html", "<html>Welcome</html>")) {
            // Only /other/7.html is served, so /7.html at the root gets HttpServer's 404 for an
            // unmatched path.
            String noPage = server.url("/stream");
            fetch(noPage);
            assertEquals(Collections.singletonList("-3 " + noPage), events);
            // Error -3 still hands the shared empty metadata to onLoaded, the same instance each
            // time.
            assertSame(TrackMetadata.empty(), loaded);
        }
        try (LoopbackServer server = new LoopbackServer().serve("/7.html", 200, "text/html", "<html>Welcome</html>")) {
            fetch(server.url("/stream"));
            // A page without the comma-separated fields also gives -3.
            assertEquals(Collections.singletonList("-3 " + server.url("/stream")), events);
        }
        // Not an http URL: -1
        fetch("rtsp://127.0.0.1/stream");
        // Rejected before any connection, since the scheme is not http.
        assertEquals(Collections.singletonList("-1 rtsp://127.0.0.1/stream"), events);
        // A server that is not there: -2, a transient failure
        LoopbackServer gone = new LoopbackServer();
        String goneUri = gone.url("/stream");
        gone.close();
        fetch(goneUri);
        // A failed connection gives -2, and the empty metadata is still delivered.
        assertEquals(Collections.singletonList("-2 " + goneUri), events);
        assertSame(TrackMetadata.empty(), loaded);
    }

    /** The local broadcasts of these actions, as they come. */
    private static List<Intent> receive(String... actions) {
        // Filled by the receiver as broadcasts arrive, so it is read only after idling the main
        // looper.
        final List<Intent> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A filter matches only if it holds every category the intent carries, so DEFAULT is added
        // for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                replies.add(intent);
            }
        }, filter);
        return replies;
    }

    private Intent download(String url, File dest) {
        Context context = RuntimeEnvironment.getApplication();
        List<Intent> replies = receive(FileDownloader.ACTION_DOWNLOADED, FileDownloader.ACTION_ERROR);
        Intent request = new Intent(context, FileDownloader.class);
        request.putExtra(FileDownloader.EXTRA_FROM_URI, url);
        request.putExtra(FileDownloader.EXTRA_TO_PATH, dest.getPath());
        // Overwrite is off and HTML is refused, so a page served in place of audio is rejected.
        request.putExtra(FileDownloader.EXTRA_OVERWRITE, false);
        request.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Collections.singletonList("text/html")));
        // The service is built with the request and its handler called directly, since no worker
        // thread runs it.
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();
        // Each request must produce exactly one reply, either downloaded or error.
        assertEquals(1, replies.size());
        return replies.get(0);
    }

    @Test
    public void refusedAndFailedDownloadsReportAnErrorAndLeaveNoFile() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        try (LoopbackServer server = new LoopbackServer().serve("/page.mp3", 200, "text/html", "<html></html>")) {
            File dest = new File(dir, "a.mp3");
            // Only /page.mp3 is served, so this path answers 404, which the error message must
            // name.
            Intent refused = download(server.url("/missing.mp3"), dest);
            assertEquals(FileDownloader.ACTION_ERROR, refused.getAction());
            assertTrue(refused.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));
            // Status 200, but text/html is on the refused list.
            Intent html = download(server.url("/page.mp3"), dest);
            assertTrue(html.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
            // Neither refusal left the destination file.
            assertFalse(dest.exists());
        }
        // The connection drops after 10 of 1000 bytes
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/cut.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares a fixed length of 1000 bytes, then sends 10 and closes, so the client meets
            // the end of the stream early.
            exchange.sendResponseHeaders(200, 1000);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[10]);
            out.flush();
            exchange.close();
        });
        server.start();
        try {
            File dest = new File(dir, "b.mp3");
            Intent failed = download("http://127.0.0.1:" + server.getAddress().getPort() + "/cut.mp3", dest);
            assertEquals(FileDownloader.ACTION_ERROR, failed.getAction());
            assertFalse(dest.exists());
            // Neither the destination nor its .part file may remain after the cut.
            assertFalse(new File(dest.getPath() + ".part").exists());
        } finally {
            server.stop(0);
        }
    }

    /** A sound whose source fails (here a 404) answers ERROR and leaves no media store row and the default as it was. */
    @Test
    public void aSoundWhoseSourceFailsLeavesNothingBehind() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The notification default beforehand, to show that the failed request leaves it
        // unchanged.
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        List<Intent> replies = receive(SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR);
        // A server with no paths answers 404 for /gone.mp3.
        try (LoopbackServer server = new LoopbackServer()) {
            Intent request = new Intent(context, SetRingtoneService.class)
                    .putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(server.url("/gone.mp3"), "Gone", "", AudioItem.TrackType.REMOTE))
                    .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            Robolectric.buildService(SetRingtoneService.class, request).create().get().onHandleIntent(request);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, replies.size());
        assertEquals(SetRingtoneService.ERROR, replies.get(0).getAction());
        // No insert reached the content resolver, so no media store row was made.
        assertTrue(shadowOf(context.getContentResolver()).getInsertStatements().isEmpty());
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void anAssetWithNoTagsGivesNoTrackData() throws Exception {
        final List<TrackData> results = new ArrayList<>();
        // The callback collects what the task reports for a WAV asset without tags.
        new AssetInfoTask(results::add).execute(RuntimeEnvironment.getApplication().getAssets().openFd("Audio63163/playlist_0/tone_a.wav"));
        shadowOf(Looper.getMainLooper()).idle();
        // A list holding a single null shows the callback ran exactly once, with null.
        assertEquals(Collections.singletonList(null), results);
    }
}
