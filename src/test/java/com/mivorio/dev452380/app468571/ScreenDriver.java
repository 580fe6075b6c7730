package com.mivorio.dev452380.app468571;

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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

/**
 * Test helper for the audio screens: opens a screen from the launcher with the remote part of its
 * playlist served by a loopback server, runs the intents the screen starts (its playlist manager
 * and AudioService) and drives the track list. Every bundled asset reads as the data source
 * "asset" (tags for it: ShadowMediaMetadataRetriever.addMetadata("asset", ...)).
 */
final class ScreenDriver implements AutoCloseable {
    final Application app = RuntimeEnvironment.getApplication();
    final LoopbackServer server;
    final AudioService audioService;
    final Activity screen;

    ScreenDriver(String screenClass, String title, String m3u) throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        server = new LoopbackServer().serve("/" + screenClass + ".m3u", 200, "audio/x-mpegurl", m3u);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Playlist.PREF_PLAYLIST_SERVER_URL, server.url("/")).commit();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.mivorio.dev452380.app468571.AudioCache.action.START", null, app,
                AudioCacheService.class), new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        ListView list = StartApp.launch();
        int entry = 0;
        while (!title.equals(list.getItemAtPosition(entry).toString())) {
            entry++;
        }
        list.performItemClick(null, entry, 0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup().get();
        runServices();
    }

    /** Runs what the screen has started, in order, until nothing is left. */
    void runServices() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, 0);
            } else if (name.endsWith("_PlaylistManager")) {
                Class<?> manager = Class.forName(name);
                Object service = Robolectric.buildService(manager.asSubclass(android.app.Service.class), intent).create().get();
                Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /** Clicks the track's row, which plays it. */
    void play(int position) throws Exception {
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        runServices();
    }

    /** Chooses a context menu entry (group = its action) for the track. */
    void trackMenu(int group, int position) throws Exception {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        runServices();
    }

    /** Writes the screen's saved playlist: one asset track with these tags. */
    static void savePlaylist(String screenClass, String name, String title, String artist, String album) throws Exception {
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(screenClass + "_playlist.json", 0)) {
            out.write(("{\"id\":\"" + ScreenDriver.class.getPackage().getName() + "." + screenClass + "\",\"name\":\"" + name
                    + "\",\"type\":\"AUTOMATIC\",\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"tracks\":[{\"uri\":\"track_1.wav\","
                    + "\"title\":\"" + title + "\",\"artist\":\"" + artist + "\",\"album\":\"" + album + "\",\"type\":\"ASSET\"}]}")
                    .getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The text of the ACTION_SEND the screen started last. */
    String sharedText() {
        return shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text of the latest dialog's view with this id. */
    static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Override
    public void close() {
        server.close();
        ShadowPausedAsyncTask.reset();
        DataSource.reset();
    }
}
