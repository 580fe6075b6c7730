package com.mivorio.dev452380.app468571;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs one of the screens Audio63186..Audio63189 as the app does: opened from the launcher, its
 * services run in the test's hands. Its playlist is two tone assets plus a served m3u with a live
 * "Radio" stream whose status page the loopback server answers, a "Bad radio" stream without one,
 * and a downloadable "Song".
 */
class Audio6318xHarness<T extends Activity> {
    final Application app = RuntimeEnvironment.getApplication();
    static final String P = "com.mivorio.dev452380.app468571.";
    static final byte[] SONG = new byte[3000];
    final LoopbackServer server;
    final HttpServer badServer;
    final AtomicInteger badRequests = new AtomicInteger();
    final AudioService audioService;
    AudioCacheService cacheService;
    ActivityController<T> controller;
    T screen;

    Audio6318xHarness(String name) throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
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
                .serve("/" + name + ".m3u", 200, "audio/x-mpegurl", "#EXTINF:-1,Radio\n/live\n#EXTINF:-1,Bad radio\nhttp://127.0.0.1:"
                        + badServer.getAddress().getPort() + "/live\n#EXTINF:2,Song\n/song.wav\n");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Playlist.PREF_PLAYLIST_SERVER_URL, server.url("/")).commit();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.mivorio.dev452380.app468571.AudioCache.action.START", null, app,
                AudioCacheService.class), new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /** Leaves a fresh saved playlist of one tagged remote song, as the manager would load it. */
    void saveTaggedSong(String name, String folder) throws Exception {
        try (java.io.OutputStream out = app.openFileOutput(name + "_playlist.json", 0)) {
            out.write(("{\"id\":\"" + P + name + "\",\"name\":\"" + folder + "\",\"type\":\"AUTOMATIC\","
                    + "\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"tracks\":[{\"uri\":\"" + server.url("/song.wav")
                    + "\",\"title\":\"Song\",\"artist\":\"Rock\",\"album\":\"Live\",\"year\":\"1999\",\"type\":\"REMOTE\"}]}")
                    .getBytes("UTF-8"));
        }
    }

    /** Chooses the screen's entry in the launcher and starts the activity it asks for. */
    T open(Class<T> type, int titleId) throws Exception {
        ListView list = StartApp.launch();
        for (int i = 0; i < list.getCount(); i++) {
            if (app.getString(titleId).equals(list.getItemAtPosition(i).toString())) {
                list.performItemClick(null, i, 0);
            }
        }
        controller = Robolectric.buildActivity(type, shadowOf(app).getNextStartedActivity()).setup();
        screen = controller.get();
        runServices();
        return screen;
    }

    void close() {
        ShadowPausedAsyncTask.reset();
        server.close();
        badServer.stop(0);
    }

    /** Runs the services the app started, as the system would, until none is left. */
    void runServices() throws Exception {
        Intent next;
        shadowOf(Looper.getMainLooper()).idle();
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

    RecyclerView list() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        return recycler;
    }

    int indexOf(String title) {
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (title.equals(((AudioItem) adapter.getItem(i)).title)) {
                return i;
            }
        }
        throw new AssertionError("No track " + title);
    }

    void tap(String title) throws Exception {
        list().findViewHolderForAdapterPosition(indexOf(title)).itemView.performClick();
        runServices();
    }

    /** Long-presses the track's row and picks the menu entry of the given group. */
    void choose(String title, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().findViewHolderForAdapterPosition(indexOf(title)).itemView.createContextMenu(menu);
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

    /** Tags the asset the screen's folder holds under that file name. */
    void tag(String asset, String artist, String album, String year) throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd(asset);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** A text of the track info dialog, or null when hidden. */
    String shown(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return view.isShown() ? view.getText().toString() : null;
    }
}
