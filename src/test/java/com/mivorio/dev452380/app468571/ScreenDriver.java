package com.mivorio.dev452380.app468571;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs an audio screen as the app does: opened from the launcher, its services run in the test's
 * hands (Robolectric starts none), tasks inline. Its served playlist "/Audio631NN.m3u" lists a live
 * "Radio" stream whose status page the server answers, a "Bad radio" stream whose server has none
 * (it counts the requests) and a downloadable "Song". Each asset reads as the data source "asset@"
 * and its offset.
 */
final class ScreenDriver implements AutoCloseable {
    static final String P = "com.mivorio.dev452380.app468571.";
    static final byte[] SONG = new byte[3000];
    final Application app = RuntimeEnvironment.getApplication();
    final String name;
    final LoopbackServer server;
    final HttpServer badServer;
    final AtomicInteger badRequests = new AtomicInteger();
    final AudioService audioService;
    final AudioCacheService cacheService;
    /** The last instance of each IntentService that ran. */
    final Map<String, IntentService> services = new HashMap<>();
    /** When set, the playlist manager's intents run on a thread of their own, joined for up to 1 s. */
    Thread managerThread;
    ActivityController<? extends Activity> controller;
    Activity screen;

    ScreenDriver(String name) throws Exception {
        this.name = name;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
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
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "AudioCache.action.START", null, app,
                AudioCacheService.class), new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /** Launches the launcher activity by the manifest's launcher intent; returns its list. */
    static ListView launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Chooses the screen's entry (its title) in the launcher and starts the activity it asks for. */
    @SuppressWarnings("unchecked")
    <A extends Activity> A open() throws Exception {
        String title = app.getString(app.getResources().getIdentifier(name + "_activity_title", "string", app.getPackageName()));
        ListView list = launch();
        int position = 0;
        while (!title.equals(list.getItemAtPosition(position).toString())) {
            position++;
        }
        list.performItemClick(null, position, 0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup();
        screen = controller.get();
        runServices();
        return (A) screen;
    }

    /** Runs the services the app started, as the system would, until none is left. */
    void runServices() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            String service = next.getComponent().getClassName();
            if (service.equals(AudioService.class.getName())) {
                audioService.onStartCommand(next, 0, 1);
            } else if (service.equals(AudioCacheService.class.getName())) {
                cacheService.onStartCommand(next, 0, 1);
            } else {
                IntentService started = Robolectric.buildService(Class.forName(service).asSubclass(IntentService.class), next).create().get();
                services.put(service, started);
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                if (managerThread != null && service.endsWith("_PlaylistManager")) {
                    Intent intent = next;
                    managerThread = new Thread(() -> {
                        try {
                            handle.invoke(started, intent);
                        } catch (ReflectiveOperationException e) {
                            throw new AssertionError(e);
                        }
                    });
                    managerThread.start();
                    managerThread.join(1000);
                } else {
                    handle.invoke(started, next);
                }
            }
        }
    }

    /** Leaves a fresh saved playlist of one tagged remote song, as the manager would load it. */
    void saveSong(String folder) throws Exception {
        try (OutputStream out = app.openFileOutput(name + "_playlist.json", 0)) {
            out.write(("{\"id\":\"" + P + name + "\",\"name\":\"" + folder + "\",\"type\":\"AUTOMATIC\","
                    + "\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"tracks\":[{\"uri\":\"" + server.url("/song.wav")
                    + "\",\"title\":\"Song\",\"artist\":\"Rock\",\"album\":\"Live\",\"year\":\"1999\",\"type\":\"REMOTE\"}]}")
                    .getBytes(StandardCharsets.UTF_8));
        }
    }

    RecyclerView list() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        return recycler;
    }

    AudioItem item(int row) {
        return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(row);
    }

    int indexOf(String title) {
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            if (title.equals(item(i).title)) {
                return i;
            }
        }
        throw new AssertionError("No track " + title);
    }

    /** Clicks the track's row, which plays it. */
    void tap(String title) throws Exception {
        list().findViewHolderForAdapterPosition(indexOf(title)).itemView.performClick();
        runServices();
    }

    /** Long-presses the track's row: its context menu. */
    ContextMenuBuilder menu(String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().findViewHolderForAdapterPosition(indexOf(title)).itemView.createContextMenu(menu);
        return menu;
    }

    /** The groups of the track's menu entries. */
    List<Integer> groups(String title) {
        ContextMenuBuilder menu = menu(title);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** Long-presses the track's row and picks the menu entry of the given group. */
    void choose(String title, int group) {
        ContextMenuBuilder menu = menu(title);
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

    /** The text of the screen's view with this id. */
    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** A text of the latest dialog, or null when hidden. */
    static String shown(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return view.isShown() ? view.getText().toString() : null;
    }

    /** The text of the ACTION_SEND the screen started last. */
    String sharedText() {
        return shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Override
    public void close() {
        server.close();
        badServer.stop(0);
        ShadowPausedAsyncTask.reset();
        DataSource.reset();
    }
}
