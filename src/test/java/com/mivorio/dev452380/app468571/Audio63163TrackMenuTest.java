package com.mivorio.dev452380.app468571;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Audio63163's track menu, opened from the launcher: track info, sounds, share, download and delete. */
@RunWith(RobolectricTestRunner.class)
public class Audio63163TrackMenuTest {
    private static final byte[] SONG = new byte[3000];
    private Application app;
    private LoopbackServer server;
    private HttpServer badServer;
    private final AtomicInteger badRequests = new AtomicInteger();
    private AudioService audioService;
    private AudioCacheService cacheService;
    private ActivityController<Audio63163> controller;
    private Audio63163 screen;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        // The bad stream's server has no status page; it counts the requests
        badServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        badServer.createContext("/", exchange -> {
            badRequests.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        badServer.start();
        server = new LoopbackServer()
                .serve("/7.html", 200, "text/html", "<html><body>12,1,40,100,9,128,Artist - Song</body></html>")
                .serve("/song.wav", 200, "audio/wav", SONG)
                .serve("/Audio63163.m3u", 200, "audio/x-mpegurl", "#EXTINF:-1,Radio\n/live\n#EXTINF:-1,Bad radio\n"
                        + "http://127.0.0.1:" + badServer.getAddress().getPort() + "/live" + "\n#EXTINF:2,Song\n/song.wav\n");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("playlist_server_url", server.url("/")).commit();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.mivorio.dev452380.app468571.AudioCache.action.START", null, app,
                AudioCacheService.class), new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
        ListView list = StartApp.launch();
        for (int i = 0; i < list.getCount(); i++) {
            if (app.getString(R.string.Audio63163_activity_title).equals(list.getItemAtPosition(i).toString())) {
                list.performItemClick(null, i, 0);
            }
        }
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Audio63163.class.getName(), open.getComponent().getClassName());
        controller = Robolectric.buildActivity(Audio63163.class, open).setup();
        screen = controller.get();
        runServices();
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
        server.close();
        badServer.stop(0);
    }

    /** Runs the services the app started, as the system would, until none is left. */
    private void runServices() throws Exception {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audioService.onStartCommand(next, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                if (cacheService == null) {
                    cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
                }
                cacheService.onStartCommand(next, 0, 1);
            } else {
                IntentService service = Robolectric.buildService(Class.forName(name).asSubclass(IntentService.class), next).create().get();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, next);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private int indexOf(String title) {
        for (int i = 0; i < screen.recyclerView.getAdapter().getItemCount(); i++) {
            if (title.equals(((AudioItem) ((PlaylistAdapter) screen.recyclerView.getAdapter()).getItem(i)).title)) {
                return i;
            }
        }
        throw new AssertionError("No track " + title);
    }

    /** Long-presses the track's row and picks the menu entry of the given group. */
    private void choose(String title, int group) {
        int index = indexOf(title);
        screen.recyclerView.scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idle();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.recyclerView.getLayoutManager().findViewByPosition(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                assertTrue(screen.onContextItemSelected(item));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No menu entry " + group + " for " + title);
    }

    private void canWriteSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private String shownText(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return view.isShown() ? view.getText().toString() : null;
    }

    private List<String> receive(String... actions) {
        final List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);
        return received;
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd("Audio63163/playlist_0/tone_b.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        choose("Tone B", 6);
        assertEquals("Tone B", shownText(R.id.title_text));
        assertEquals("Ann Artist", shownText(R.id.artist_text));
        assertEquals("Tones", shownText(R.id.album_text));
        assertEquals("1999", shownText(R.id.year_text));
        assertEquals("A short tone in B", shownText(R.id.description_text));
    }

    @Test
    public void trackInfoOfAStreamShowsItsStatusPageAndABadStreamIsNotFetchedAgain() throws Exception {
        choose("Radio", 6);
        assertEquals("Radio\n\nArtist - Song", shownText(R.id.title_text));
        assertTrue(shownText(R.id.shoutcast_text).contains(app.getString(R.string.metadata_current_listeners, 12, 9)));
        // Robolectric prepares a managed dialog only when it creates it
        screen.removeDialog(2);
        choose("Bad radio", 6);
        assertEquals("Bad radio", shownText(R.id.title_text));
        assertNull(shownText(R.id.shoutcast_text));
        assertEquals(1, badRequests.get());
        screen.removeDialog(2);
        choose("Bad radio", 6);
        assertEquals("Bad radio", shownText(R.id.title_text));
        assertEquals(1, badRequests.get());
    }

    @Test
    public void ringtoneIsSetAsTheDefault() throws Exception {
        canWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> received = receive(SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR);
        choose("Tone A", 1);
        runServices();
        assertEquals(1, received.size());
        assertEquals(SetRingtoneService.RINGTONE_SET, received.get(0));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream copy = app.getContentResolver().openInputStream(sound);
             InputStream asset = app.getAssets().open("Audio63163/playlist_0/tone_a.wav")) {
            assertArrayEquals(readAll(asset), readAll(copy));
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    @Test
    public void shareSendsTheTrack() {
        choose("Song", 4);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(server.url("/song.wav")));
    }

    @Test
    public void downloadPutsTheTrackInTheCacheWhereItPlaysAndDeleteRemovesIt() throws Exception {
        final String url = server.url("/song.wav");
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(String.valueOf(AudioCacheService.findCachedFile(url))))
                ? new ShadowMediaPlayer.MediaInfo(2000, 0) : null);
        choose("Song", 11);
        assertNotNull(shadowOf(cacheService).getLastForegroundNotification());
        runServices();
        String path = AudioCacheService.findCachedFile(url);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(audioService.isPlaying());
        assertEquals(url, audioService.getCurrentItem().uri);
        choose("Song", 19);
        runServices();
        assertFalse(new File(path).exists());
        assertNull(AudioCacheService.findCachedFile(url));
    }

    /** The screen binds the cache service when it starts, and its sync task resumes a download left queued. */
    @Test
    public void aQueuedDownloadIsResumedWhenTheScreenStartsAgain() throws Exception {
        String url = server.url("/song.wav");
        cacheService.setItemStatus(url, CacheItem.CacheState.QUEUED);
        controller.stop().start();
        runServices();
        assertArrayEquals(SONG, Files.readAllBytes(new File(AudioCacheService.findCachedFile(url)).toPath()));
    }

    private void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void soundWaitsForTheWriteSettingsAndStoragePermissions() throws Exception {
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Write settings first, through the system screen, then storage
        canWriteSettings(false);
        choose("Tone A", 2);
        confirm();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        canWriteSettings(true);
        screen.onActivityResult(50, 0, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(2, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, shadowOf(app).getNextStartedService().getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
        // Storage refused: nothing is set
        choose("Tone A", 3);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(app).getNextStartedService());
        // Write settings still refused on return from the system screen: nothing is set
        shadowOf(app).grantPermissions(storage);
        canWriteSettings(false);
        choose("Tone A", 3);
        confirm();
        shadowOf(app).getNextStartedActivity();
        screen.onActivityResult(50, 0, null);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
