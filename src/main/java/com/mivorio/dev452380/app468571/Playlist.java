/*
 * Keeps a track list and moves a current index through it, mapping play positions to item indexes
 * through the order permutation when shuffling. PlaylistBuilder fills a list from resource arrays,
 * fetching M3U playlists over HTTP in place of their entries; addTracks may run several times,
 * then build runs once, and cancel may come from another thread. PlaylistFile saves a list to, or
 * loads it from, JSON in the app's private files. All of them share the static appContext, which
 * expand reads for the playlist server setting.
 */
package com.mivorio.dev452380.app468571;

import android.content.Context;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks, with its current track, its shuffle order and its shuffle and repeat
 * modes. Rows (and every index here) keep the list's own order; shuffle changes only the order
 * in which next() and previous() move through them.
 */
public class Playlist {
    /**
     * SHUFFLE sends next() and previous() through order via itemAt and positionOf; SEQUENTIAL
     * treats a position as the item index.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Read only by next() with a COMPLETED reason; previous() and manual moves ignore it.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistType { AUTOMATIC }

    /** Why the player moves on: the user asked (MANUAL), or the track played to its end (COMPLETED). */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Setting that names the server the relative playlist entries of the track arrays are fetched from. */
    static final String PREF_PLAYLIST_SERVER_URL = "playlist_server_url";

    /**
     * Shared by Playlist and both nested classes; set by isExpandable, PlaylistBuilder(Context)
     * and PlaylistFile.load. While it is null, expand uses no server base, so a relative entry
     * gives a MalformedURLException, which is an IOException and fails the build.
     */
    private static Context appContext;

    /** The owner's class name. */
    public String id;
    /** "AudioNNNNN/playlist_K": the logical list; also its asset folder. */
    public String name;
    /**
     * Starts equal to name; fromJson reads it from the file and falls back to name.
     */
    public String folder;
    public PlaylistType type = PlaylistType.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String creator;
    public String info;
    public String annotation;
    public String image;

    /**
     * The list given to the constructor is kept as is; build hands over its own copy.
     */
    private final List<AudioItem> items;
    /** The shuffle order: the item indexes in the order SHUFFLE plays them. */
    private int[] order;
    /**
     * Always an item index, never a play position; -1 means no current track.
     */
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = name;
        this.items = items;
        // Identity order until shuffle() runs; hasSameOrder compares it only in SHUFFLE mode.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** True if the types array names a track that PlaylistBuilder expands (a remote playlist). */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // Also stores the application context for later playlist expansion.
        appContext = context.getApplicationContext();
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Stops at the shorter of the two arrays.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromString(types[i], files[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps isCurrentIndex(-1) false when there is no current track.
        return index != -1 && index == currentIndex;
    }

    /** Sets the current track; an invalid index leaves no current track (-1). */
    public void setCurrentIndex(int index) {
        // For example, setCurrentIndex(5) on a three-track list clears the current track instead
        // of pointing past the end.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /**
     * A null uri never matches, so indexOfUri(null) returns -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** A new random play order, starting with the current track. */
    public void shuffle() {
        // The current track is left out so it can be put first; with no current track, every index
        // is shuffled.
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                indexes.add(i);
            }
        }
        Collections.shuffle(indexes, new Random());
        if (currentIndex != -1) {
            indexes.add(0, currentIndex);
        }
        // indexes holds exactly items.size() entries (the others plus the current one, or all of
        // them), matching order's length.
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    /**
     * Play position to item index.
     */
    private int itemAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Item index to play position, by linear search of the permutation; -1 only for an index not
     * in order.
     */
    private int positionOf(int index) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int p = 0; p < order.length; p++) {
                if (order[p] == index) {
                    return p;
                }
            }
            return -1;
        }
        return index;
    }

    /**
     * Moves to the next track in play order. A completed track is played again under ONE_TRACK.
     * Past the last track the list starts over under ALL_TRACKS or when the user asked; a
     * completed last track otherwise ends playback and false is returned.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // The index stays put and true tells the caller to play the same track again; a MANUAL
        // advance still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // With no current track, play starts at position 0. Example: SHUFFLE with order [2,0,1]
        // and current index 0 gives position 1 + 1 = 2, so the next item is index 1.
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex) + 1;
        // Example: three tracks, current at position 2, so position 3. A COMPLETED advance under
        // OFF or ONE_TRACK returns false and keeps the current index; MANUAL or ALL_TRACKS wraps
        // to position 0.
        if (position >= items.size()) {
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = itemAt(position);
        return true;
    }

    /** Moves to the previous track in play order; before the first comes the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track, position 0 is chosen; from position 0, -1 wraps to the last
        // position.
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex) - 1;
        currentIndex = itemAt(position < 0 ? items.size() - 1 : position);
        return true;
    }

    /** The same logical list: the same owner and name (an expanded list keeps both). */
    public boolean isSameAs(Playlist other) {
        // Unlike isEqualTo, two distinct objects can match here, such as a list and its reloaded
        // copy.
        return other != null && equal(id, other.id) && equal(name, other.name);
    }

    /** The very same list object. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** Both lists play their tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // Only the modes and the shuffle arrays are compared, not the tracks; two SEQUENTIAL lists
        // always match.
        return other != null && (other == this || (shuffleMode == other.shuffleMode
                && (shuffleMode == ShuffleMode.SEQUENTIAL || Arrays.equals(order, other.order))));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Builds a playlist from track arrays; expands remote playlist entries into their tracks. */
    public static class PlaylistBuilder {
        /**
         * PENDING between calls, RUNNING inside addTracks, DONE after build, FAILED after a failed
         * expansion, CANCELLED after cancel.
         */
        private enum BuilderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public String id;
        public String name;
        public PlaylistType type = PlaylistType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String creator;
        public String info;
        public String annotation;
        public String image;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel runs on another thread while addTracks and expand poll it in
         * their loops.
         */
        private volatile BuilderState state = BuilderState.PENDING;
        /**
         * Holds the open fetch so cancel can disconnect it and unblock a read in progress.
         */
        private volatile HttpURLConnection connection;

        /**
         * Only records the context; id and name stay null until the public fields are set.
         */
        public PlaylistBuilder(Context context) {
            appContext = context.getApplicationContext();
        }

        /**
         * Leaves appContext as it is, so the server setting is read only if an earlier call stored
         * a context.
         */
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                                             int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * Adds one track per entry. A "playlist" entry is fetched (M3U: one uri a line, titles
         * from #EXTINF, duration -1 meaning a live stream) and its tracks are added in its place.
         * A failed fetch makes build() return null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Runs only from PENDING: a builder that has failed, been cancelled or built ignores
            // further tracks. Repeated calls while pending append to the same items.
            if (!compareAndSet(BuilderState.PENDING, BuilderState.RUNNING)) {
                return this;
            }
            // Ends early once a cancel or a failed fetch moves the state off RUNNING.
            for (int i = 0; i < files.length && state == BuilderState.RUNNING; i++) {
                // files drives the loop; missing descriptions, titles or types default to "", ""
                // and null.
                String description = i < descriptions.length ? descriptions[i] : "";
                AudioItem.TrackType type = AudioItem.TrackType.fromString(i < types.length ? types[i] : null, files[i]);
                if (type == AudioItem.TrackType.PLAYLIST) {
                    try {
                        expand(files[i], description);
                    } catch (IOException e) {
                        // The loop then stops; later entries are not added and build() returns
                        // null.
                        compareAndSet(BuilderState.RUNNING, BuilderState.FAILED);
                    }
                } else {
                    items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "", description, type));
                }
            }
            // Back to PENDING only if still RUNNING, so FAILED and CANCELLED are kept.
            compareAndSet(BuilderState.RUNNING, BuilderState.PENDING);
            return this;
        }

        private void expand(String file, String description) throws IOException {
            String base = "";
            if (appContext != null) {
                base = PreferenceManager.getDefaultSharedPreferences(appContext).getString(PREF_PLAYLIST_SERVER_URL,
                        appContext.getString(R.string.playlist_server_url));
            }
            URL url = base.length() > 0 ? new URL(new URL(base), file) : new URL(file);
            connection = (HttpURLConnection) url.openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String title = null;
                boolean live = false;
                String line;
                // A cancel stops reading at the next line; the tracks read so far stay in items.
                while ((line = reader.readLine()) != null && state == BuilderState.RUNNING) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:-1,Radio" gives live true and title "Radio"; "#EXTINF:215,Song"
                        // gives live false and title "Song"; with no comma the whole rest is the
                        // duration and the title is null.
                        live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = new URL(url, line).toString();
                        items.add(new AudioItem(uri, title != null ? title : line, description,
                                live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE));
                        // Reset so an #EXTINF line applies only to the next uri line.
                        title = null;
                        live = false;
                    }
                }
            } finally {
                // Cleared so a later cancel does not disconnect a finished fetch.
                connection.disconnect();
                connection = null;
            }
        }

        /** The playlist, or null when cancelled or an entry could not be expanded. */
        public Playlist build() {
            // Only from PENDING, so build works once: while addTracks runs, after a failure, a
            // cancel or an earlier build, it returns null.
            if (!compareAndSet(BuilderState.PENDING, BuilderState.DONE)) {
                return null;
            }
            // A copy, so the playlist does not share the builder's list.
            Playlist playlist = new Playlist(id, name, new ArrayList<>(items));
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            // No current track is set yet, so every index is shuffled.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /**
         * Synchronized with compareAndSet so a cancel cannot fall between a state check and its
         * update; a built playlist stays DONE.
         */
        public synchronized void cancel() {
            if (state != BuilderState.DONE) {
                state = BuilderState.CANCELLED;
                HttpURLConnection c = connection;
                if (c != null) {
                    // A read blocked in expand then throws IOException; addTracks tries RUNNING to
                    // FAILED, which fails, so the state stays CANCELLED.
                    c.disconnect();
                }
            }
        }

        public boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }

        public boolean isPending() {
            return state == BuilderState.PENDING;
        }

        public boolean isRunning() {
            return state == BuilderState.RUNNING;
        }

        private synchronized boolean compareAndSet(BuilderState expected, BuilderState next) {
            if (state != expected) {
                return false;
            }
            state = next;
            return true;
        }
    }

    /** Loads a playlist from, or saves one to, a JSON file in the app's private files. */
    public static class PlaylistFile {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * CANCELLED, once written to this public field, is kept: start() refuses to run and
         * finish() leaves it unchanged.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** The file's last-modified time in ms, set by load. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. FileNotFoundException when there is none; a file that is not a
         * playlist leaves hasFailed() true; a cancel while reading leaves isCancelled() true.
         */
        public void load(Context context, String filename) throws IOException {
            appContext = context.getApplicationContext();
            // Refuses only after a cancel; a loader that is DONE or FAILED can load again.
            if (!start()) {
                return;
            }
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                // Set before throwing, so hasFailed() is also true for a missing file.
                state = LoaderState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            // Taken before reading, so it holds the time of the version that was read.
            timestamp = file.lastModified();
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Returns with playlist unchanged and the state left at CANCELLED.
                    if (state == LoaderState.CANCELLED) {
                        return;
                    }
                    text.append(line).append('\n');
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            try {
                playlist = fromJson(new JSONObject(text.toString()));
                finish(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoaderState.FAILED);
            }
        }

        /**
         * Null until a load reaches DONE, unless the list came through the constructor.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                // Wrapped so callers handle one exception type for every save failure.
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** The last load or save stopped without an exception and without a result. */
        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /**
         * Any state other than CANCELLED, DONE and FAILED included, restarts as RUNNING.
         */
        private synchronized boolean start() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        private synchronized void finish(LoaderState result) {
            if (state != LoaderState.CANCELLED) {
                state = result;
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            // org.json drops a key whose value is null, so null fields are left out of the file
            // and optString(..., null) reads them back as null.
            json.put("id", p.id).put("name", p.name).put("folder", p.folder).put("type", p.type.name())
                    .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                    .put("creator", p.creator).put("info", p.info).put("annotation", p.annotation).put("image", p.image);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("description", item.description)
                        .put("type", item.trackType.name()));
            }
            return json.put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                // uri and type are required and make the load fail when missing; the other fields
                // default.
                AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", ""), t.optString("description", ""),
                        AudioItem.TrackType.valueOf(t.getString("type")));
                item.artist = t.optString("artist", null);
                item.album = t.optString("album", null);
                item.year = t.optString("year", null);
                items.add(item);
            }
            // Neither the current track nor the shuffle order is saved, so a loaded list has no
            // current track and a SHUFFLE list gets a new order below.
            Playlist p = new Playlist(json.optString("id", null), json.optString("name", null), items);
            p.folder = json.optString("folder", p.name);
            p.type = PlaylistType.valueOf(json.getString("type"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.creator = json.optString("creator", null);
            p.info = json.optString("info", null);
            p.annotation = json.optString("annotation", null);
            p.image = json.optString("image", null);
            if (p.shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }
    }
}
