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
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio63163's track menu, opened from the launcher: sounds, share, download and delete (track info: AudioScreensTest). */
@RunWith(RobolectricTestRunner.class)
public class Audio63163TrackMenuTest {
    private ScreenDriver d;
    private Application app;
    private Audio63163 screen;

    @Before
    public void setUp() throws Exception {
        d = new ScreenDriver("Audio63163");
        app = d.app;
        screen = d.open();
    }

    @After
    public void tearDown() {
        d.close();
    }

    private void canWriteSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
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
    public void ringtoneIsSetAsTheDefault() throws Exception {
        canWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> received = receive(SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR);
        d.choose("Tone A", 1);
        d.runServices();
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
        d.choose("Song", 4);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(d.server.url("/song.wav")));
    }

    @Test
    public void downloadPutsTheTrackInTheCacheWhereItPlaysAndDeleteRemovesIt() throws Exception {
        final String url = d.server.url("/song.wav");
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(String.valueOf(AudioCacheService.findCachedFile(url))))
                ? new ShadowMediaPlayer.MediaInfo(2000, 0) : null);
        d.choose("Song", 11);
        assertNotNull(shadowOf(d.cacheService).getLastForegroundNotification());
        d.runServices();
        String path = AudioCacheService.findCachedFile(url);
        assertArrayEquals(ScreenDriver.SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(d.audioService.isPlaying());
        assertEquals(url, d.audioService.getCurrentItem().uri);
        // Downloading a track already in the cache ends the download notification again
        d.choose("Song", 12);
        d.runServices();
        assertTrue(shadowOf(d.cacheService).isForegroundStopped());
        // Deleting needs no network
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        d.choose("Song", 19);
        d.runServices();
        assertFalse(new File(path).exists());
        assertNull(AudioCacheService.findCachedFile(url));
    }

    /** A remote file's menu offers every cache entry the screen handles; an asset's and a live stream's offer none. */
    @Test
    public void cacheEntriesDownloadPlayPauseResumeResetStopAndCancel() throws Exception {
        String url = d.server.url("/song.wav");
        assertTrue(d.groups("Song").containsAll(Arrays.asList(11, 12, 13, 14, 15, 16, 17, 18, 19)));
        for (String title : new String[] {"Tone A", "Radio"}) {
            for (int group : d.groups(title)) {
                assertTrue(title, group < 11);
            }
        }
        d.choose("Song", 12);
        d.runServices();
        assertArrayEquals(ScreenDriver.SONG, Files.readAllBytes(new File(AudioCacheService.findCachedFile(url)).toPath()));
        assertEquals("a download alone plays nothing", AudioService.PlaybackState.Stopped, d.audioService.getPlaybackState());
        d.choose("Song", 14);
        d.runServices();
        assertEquals(url, d.audioService.getCurrentItem().uri);
        assertTrue(d.audioService.isPlaying());
        d.choose("Song", 16);
        d.runServices();
        assertTrue(d.audioService.isPaused());
        d.choose("Song", 15);
        d.runServices();
        assertTrue(d.audioService.isPlaying());
        d.audioService.seekTo(2000);
        d.choose("Song", 18);
        assertEquals(0, d.audioService.getCurrentPosition() / 1000);
        d.choose("Song", 17);
        d.runServices();
        assertTrue(d.audioService.isStopped());
        // Downloaded again, and cancelled while it waits
        d.choose("Song", 19);
        d.runServices();
        d.choose("Song", 12);
        d.choose("Song", 13);
        assertEquals(url, shadowOf(app).getNextStartedService().getStringExtra(FileDownloader.EXTRA_FROM_URI));
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), cancel.getComponent().getClassName());
        assertTrue(cancel.getAction().endsWith(".action.CANCEL"));
        assertEquals(url, cancel.getStringExtra(FileDownloader.EXTRA_FROM_URI));
    }

    /** The screen binds the cache service when it starts, and its sync task resumes a download left queued. */
    @Test
    public void aQueuedDownloadIsResumedWhenTheScreenStartsAgain() throws Exception {
        String url = d.server.url("/song.wav");
        d.cacheService.setItemStatus(url, CacheItem.CacheState.QUEUED);
        d.controller.stop().start();
        d.runServices();
        assertArrayEquals(ScreenDriver.SONG, Files.readAllBytes(new File(AudioCacheService.findCachedFile(url)).toPath()));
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
        d.choose("Tone A", 2);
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
        d.choose("Tone A", 3);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(app).getNextStartedService());
        // Write settings still refused on return from the system screen: nothing is set
        shadowOf(app).grantPermissions(storage);
        canWriteSettings(false);
        d.choose("Tone A", 3);
        confirm();
        shadowOf(app).getNextStartedActivity();
        screen.onActivityResult(50, 0, null);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
