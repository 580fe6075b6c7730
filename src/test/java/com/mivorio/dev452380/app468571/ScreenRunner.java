package com.mivorio.dev452380.app468571;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

/**
 * Opens a player screen from the launcher with its playlist server on a loopback server, and runs the
 * services it starts as the system would (Robolectric starts none). Tasks run inline.
 */
class ScreenRunner<A extends Activity> implements AutoCloseable {
    static final String NL = System.getProperty("line.separator");
    final Application app = RuntimeEnvironment.getApplication();
    final LoopbackServer server;
    final AudioService service;
    private final Object manager;
    private final Method handle;
    ActivityController<A> controller;
    A screen;

    /** The playlist file "/Audio631NN.m3u" lists a remote file and a live stream, which has a status page. */
    ScreenRunner(String number, Class<?> managerClass) throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        server = new LoopbackServer().serve("/Audio" + number + ".m3u", 200, "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:120,Remote one\nremote1.mp3\n#EXTINF:-1,Live\nlive\n")
                .serve("/7.html", 200, "text/html", "<html><body>12,1,40,100,9,128,Artist - Song</body></html>");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Playlist.PREF_PLAYLIST_SERVER_URL, server.url("/")).commit();
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.mivorio.dev452380.app468571.AudioCache.action.START", null, app,
                AudioCacheService.class), new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        manager = Robolectric.buildService(managerClass.asSubclass(android.app.Service.class)).create().get();
        handle = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
    }

    @Override
    public void close() {
        server.close();
        ShadowPausedAsyncTask.reset();
    }

    /** Runs the service intents the app started until none is left. */
    void pump() throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (name.equals(manager.getClass().getName())) {
                handle.invoke(manager, intent);
            }
        }
    }

    /** Clicks the launcher entry titled title and builds the screen from the intent it sent. */
    A open(Class<A> screenClass, String title) throws Exception {
        ListView list = StartApp.launch();
        int position = 0;
        while (!title.equals(list.getItemAtPosition(position).toString())) {
            position++;
        }
        list.performItemClick(null, position, 0);
        controller = Robolectric.buildActivity(screenClass, shadowOf(app).getNextStartedActivity()).setup();
        screen = controller.get();
        pump();
        return screen;
    }

    RecyclerView.Adapter<?> adapter() {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    AudioItem item(int row) {
        return (AudioItem) ((PlaylistAdapter) adapter()).getItem(row);
    }

    void clickRow(int row) throws Exception {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        recycler.findViewHolderForAdapterPosition(row).itemView.performClick();
        pump();
    }

    /** Chooses an entry of a row's context menu (the group is the entry, the item id the row). */
    void contextMenu(int group, int row) throws Exception {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        pump();
    }

    /** The track-info dialog after the row's "track info" entry (Robolectric prepares a dialog only once). */
    Dialog trackInfo(int row) throws Exception {
        contextMenu(6, row);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * The fallbacks of the screen's track-info callback classes: an asset that cannot be opened shows
     * the item's own title and description; a request with no pending item closes with a toast.
     */
    void checkTrackInfoFallbacks() throws Exception {
        item(0).uri = "missing.wav";
        Dialog info = trackInfo(0);
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("A short tone in A", text(info, R.id.description_text));
        assertNull(text(info, R.id.artist_text));
        screen.showDialog(3);
        pump();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /** A view's text by id, null if hidden. */
    static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == android.view.View.VISIBLE ? view.getText().toString() : null;
    }
}
