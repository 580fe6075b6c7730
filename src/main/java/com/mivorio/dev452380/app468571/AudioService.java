/*
 * Plays one Playlist through a single MediaPlayer that is released and rebuilt for every track.
 * Started intents go through onStartCommand into play, resume, pause, stop or the list's next and
 * previous. MediaPlayer callbacks then advance the state through setPlaybackState, which copies it
 * into the list, broadcasts it and enters or leaves the foreground. A PLAY naming a list the
 * service does not hold waits in pendingPlaylistId and pendingTrackIndex until onPlaylistLoaded
 * publishes that list and posts playPendingTrack.
 */
package com.mivorio.dev452380.app468571;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays a playlist with MediaPlayer. Screens bind to it (action START) and drive it with started
 * intents (PLAY with extra TRACK_INDEX, PAUSE, STOP, PREVIOUS, NEXT); it answers with the local
 * broadcasts STATE_CHANGED, TRACK_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared. A pause in that window cannot reach the
     * player yet, so pause defers it through pauseWhenPrepared.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev452380.app468571.";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String NOTIFICATION_CHANNEL = "audio_player";
    private static final int NOTIFICATION_ID = 63100;

    /** The last list a PlaylistManager loaded, for a PLAY intent that names it by id. */
    private static volatile Playlist loadedPlaylist;
    /**
     * This is the live instance for the static callbacks. onCreate sets it, and onDestroy clears
     * it only if it still points at that instance, so a newer service stays registered.
     */
    private static WeakReference<AudioService> running = new WeakReference<>(null);
    /**
     * Posting to the main looper runs playPendingTrack on the thread that runs onStartCommand, so
     * the pending fields and the player are not touched from the loading thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Errors since the screen last handed a track over. */
    public int retryCount;
    private boolean autoResume;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    /** The current track is read from its URL, not from the app or the download cache. */
    private boolean streaming;
    /** A pause came while the track was still preparing: it stays paused once prepared. */
    private boolean pauseWhenPrepared;
    private PlaybackState playbackState = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * -1 means the PLAY intent gave no index; playPendingTrack then starts at track 0.
     */
    private int pendingTrackIndex = -1;
    private String pendingPlaylistId;
    private LocalBroadcastManager broadcastManager;

    /** Called by a PlaylistManager (worker thread) when it has loaded a list. */
    static void onPlaylistLoaded(Playlist playlist) {
        // The list is stored before the post so that the runnable reads it. The field is volatile
        // because a worker thread writes it and the main thread reads it.
        loadedPlaylist = playlist;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running.get();
                // With no service running, the list stays in loadedPlaylist, ready for a later
                // PLAY that names its id.
                if (service != null) {
                    service.playPendingTrack();
                }
            }
        });
    }

    /** Called by a PlaylistManager (worker thread) when it has expanded oldPlaylist into a new list. */
    static void onPlaylistExpanded(Playlist oldPlaylist) {
        Playlist loaded = loadedPlaylist;
        // Only the list that was expanded is dropped. A later PLAY naming that id then finds
        // nothing loaded and sends its load intent.
        if (loaded != null && loaded.isSameAs(oldPlaylist)) {
            loadedPlaylist = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = new WeakReference<>(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // Example: holding list "a", a PLAY with id "b" and index 3 stores 3 and "b". If
            // loadedPlaylist already has id "b", track 3 plays at once. Otherwise the load intent
            // is sent, and onPlaylistLoaded later plays track 3.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // A list this service does not hold: take the loaded one, or have it loaded.
                pendingTrackIndex = index;
                pendingPlaylistId = playlistId;
                if (!playPendingTrack()) {
                    PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                    if (loadIntent != null) {
                        try {
                            loadIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // A cancelled load intent drops the request, so a list with that id
                            // loaded later does not start playing.
                            pendingPlaylistId = null;
                        }
                    }
                }
            } else if (playbackState == PlaybackState.Paused && (index == -1 || AudioItem.areSame(currentItem, playlist.getItem(index)))) {
                // The screen may already have made the tapped row current: only the paused track resumes
                resume();
            } else if (playlist != null) {
                // Without an index this restarts the current track from the beginning; Math.max
                // turns a negative current index into track 0.
                play(index != -1 ? index : Math.max(playlist.getCurrentIndex(), 0));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            pendingPlaylistId = null;
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // With START_NOT_STICKY, the system does not recreate the service by itself after the
        // process is killed; playback comes back only with a new intent.
        return START_NOT_STICKY;
    }

    /**
     * Returns true only when the stored id matches loadedPlaylist's id. The id is cleared before
     * playing, so a second call for the same list does nothing. On false, nothing is changed.
     */
    private boolean playPendingTrack() {
        Playlist loaded = loadedPlaylist;
        if (pendingPlaylistId == null || loaded == null || !pendingPlaylistId.equals(loaded.id)) {
            return false;
        }
        pendingPlaylistId = null;
        setPlaylist(loaded);
        play(pendingTrackIndex != -1 ? pendingTrackIndex : 0);
        return true;
    }

    @Override
    public void onDestroy() {
        pendingPlaylistId = null;
        if (running.get() == this) {
            running = new WeakReference<>(null);
        }
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** A prepared track is in the player (playing or paused). */
    public boolean isTrackLoaded() {
        // Preparing and Stopped are excluded because MediaPlayer allows duration, position and
        // seek calls only once prepared. player is also null after stop or fail.
        return player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused);
    }

    /** The current track comes from the network rather than from the app or the download cache. */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** In ms; -1 when no track is loaded. */
    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    /** In ms; -1 when no track is loaded. */
    public int getCurrentPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millisecs) {
        if (isTrackLoaded()) {
            player.seekTo(millisecs);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    private void play(int index) {
        // An invalid index is ignored, and the current track, its player and the state stay
        // unchanged.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The new index and item are set before TRACK_CHANGED is sent, so receivers that call
        // getCurrentItem see the new track. pauseWhenPrepared is reset so that a pause aimed at an
        // earlier preparation does not hold this one.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        pauseWhenPrepared = false;
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        // An empty or missing title falls back to the uri: title "" with uri "b.mp3" shows
        // "b.mp3".
        setNowPlayingText(currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        try {
            streaming = false;
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Asset path example: folder "music" and uri "a.mp3" give "music/a.mp3"; an empty
                // or null folder leaves "a.mp3".
                String path = folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri;
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                // A downloaded copy is played when AudioCacheService knows one. streaming is true
                // only when the uri itself goes to the player.
                String cachedFile = AudioCacheService.findCachedFile(currentItem.uri);
                player.setDataSource(cachedFile != null ? cachedFile : currentItem.uri);
                streaming = cachedFile == null;
            }
            // Preparing is broadcast before prepareAsync. onPrepared later moves the state to
            // Playing, or to Paused if a pause came in between.
            setPlaybackState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure while opening the source ends in fail. An exception without a message is
            // reported by its toString, which for a NullPointerException is its class name.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void resume() {
        if (isTrackLoaded()) {
            player.start();
            setPlaybackState(PlaybackState.Playing);
        }
    }

    private void pause() {
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
        } else if (playbackState == PlaybackState.Preparing) {
            pauseWhenPrepared = true;
        }
    }

    /** Stopped, the started service ends once no screen is bound to it. */
    private void stop() {
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        setNowPlayingText("");
        stopSelf();
    }

    private void fail(String message) {
        // The count is raised before ERROR is broadcast, so a receiver reading retryCount sees
        // this error included. Stopped also drops the foreground notification.
        retryCount++;
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A track paused while it was being prepared is never started, so a later PLAY resumes it
        // from position 0. Callbacks from an older, released player fail the mp == player test and
        // are ignored.
        if (mp == player && pauseWhenPrepared) {
            setPlaybackState(PlaybackState.Paused);
        } else if (mp == player) {
            player.start();
            setPlaybackState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(getString(R.string.error_playing_track, currentItem != null ? currentItem.title : ""));
        }
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion, which would advance to the next track.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mp == player) {
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
            broadcast(intent);
        }
    }

    private void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
        // The service is in the foreground only while playing, and each move to Playing rebuilds
        // the notification with the current now-playing text. Preparing and Paused leave the
        // foreground state as it was, and Stopped removes the notification.
        if (state == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, createNotification());
        } else if (state == PlaybackState.Stopped) {
            stopForeground(true);
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private Notification createNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel(NOTIFICATION_CHANNEL) == null) {
                manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                        getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            }
        }
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .build();
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
