package com.mivorio.dev452380.app468571;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * An audio player activity.
 */
public class Audio63173 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
    /**
     * -1 means not resolved yet; onCreate replaces it with AppNameResolver.resolve(this) only
     * while it is still -1, and both share actions pass it to AppNameResolver.getAppName when
     * there is no track text to share.
     */
    int themeColor = -1;
    /**
     * Swatch colour from onToolbarSwatchReady, painted on the music controls bar; it is only
     * stored when the swatch is not -1.
     */
    private int toolbarColor;

    /**
     * Views looked up lazily by the setters and updatePlayerUi; onStop nulls titleView and
     * seekBar, and playTrack nulls titleView, so the next use finds them again with findViewById
     * and updatePlayerUi knows to rewrite the title.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Read only by isNewBadUrl and carried across recreation under the key "LastBad7Html"; a live
     * stream whose uri equals it opens the info dialog with empty metadata instead of starting a
     * fetch.
     */
    volatile String lastBadUrl;
    /**
     * Track whose info is being fetched; non-null means a request is in flight. It is saved as a
     * parcelable so the progress dialog can restart the fetch after recreation, and showTrackInfo,
     * resetTrackInfo, cancelling the progress dialog and onDestroy clear it.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so onDestroy and cancelling the progress dialog can cancel it
     * with interruption.
     */
    MetadataTask infoTask;
    /**
     * True from showTrackInfo until the info dialog is dismissed with OK or cancelled;
     * onPrepareDialog fills the fields only while it is set, and it is saved so a recreated
     * activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Inflated content of the info dialog, created in onCreateDialog; onSaveInstanceState reads
     * the scroll offset of its scroll view from here.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog; saved from the live view, restored by a posted
     * scrollTo in onPrepareDialog, and reset to 0 whenever a new track's info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog; a null or empty field hides its heading, divider line and
     * text view. showTrackInfo always blanks artist, album and year, so from a fetch only the
     * title, the stream status block and the description can be non-empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Ids of the two managed dialogs, created in onCreateDialog and refilled in onPrepareDialog
     * each time showDialog is called.
     */
    static final int ID_DIALOG_TRACK_INFO = 2;
    static final int ID_DIALOG_GETTING_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * parked sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * The three sound kinds a track can be set as. They double as the storage permission request
     * code, so onRequestPermissionsResult can pick the RingtoneManager type from the code alone.
     */
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION = 2;
    private static final int SET_ALARM = 3;

    /**
     * Group ids of the per-track context menu entries; onCreateTrackContextMenu adds these five
     * kinds and onContextItemSelected switches on the group id to find the action.
     */
    private static final int ID_MENU_SET_RINGTONE = 1;
    private static final int ID_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int ID_MENU_SET_ALARM_SOUND = 3;
    private static final int ID_MENU_SHARE_TRACK = 4;
    private static final int ID_MENU_GET_INFO = 6;

    /**
     * Group ids of the cache and playback actions that onContextItemSelected handles for a row,
     * each acting on playlist.getItem(position).
     */
    private static final int ID_MENU_STREAM_DOWNLOAD_AND_PLAY = 11;
    private static final int ID_MENU_STREAM_DOWNLOAD = 12;
    private static final int ID_MENU_STREAM_CANCEL = 13;
    private static final int ID_MENU_STREAM_PLAY = 14;
    private static final int ID_MENU_STREAM_RESUME = 15;
    private static final int ID_MENU_STREAM_PAUSE = 16;
    private static final int ID_MENU_STREAM_STOP = 17;
    private static final int ID_MENU_STREAM_CLEAR_LAST_POSITION = 18;
    private static final int ID_MENU_STREAM_DELETE = 19;

    /**
     * A sound request waiting for a permission answer: the SET_ kind and the playlist row, -1 when
     * none is pending. Both must survive the round trip through the rationale dialog, the
     * permission prompt or the settings screen, and each path that finishes or abandons the
     * request resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    /**
     * Track list; refreshList attaches a PlaylistAdapter the first time and afterwards only swaps
     * the playlist inside the existing adapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action whose expanded action view serves as a progress indicator while the playlist
     * expands; null until onCreateOptionsMenu runs, or when refresh is not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when expansion started before the menu existed, so onCreateOptionsMenu expands the
     * refresh item as soon as it is created; saved across recreation so the indicator comes back.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set whenever the playlist is expandable,
     * and saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True when Playlist.isExpandable holds for the track type and file resources; it selects
     * loading through the playlist manager, the save in onStop and the reload check in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * When set, the next service connection or refreshList with a service present plays track 0
     * and clears it; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none. It is read only on
     * a fresh start and consumed by whichever of onServiceConnected or refreshList first runs with
     * both a playlist and a service, and it takes precedence over refreshPending.
     */
    private int autoPlayTrack = -1;

    /**
     * The list shown in the UI. It can be the very object the playback service holds, since
     * several paths adopt the service's list when isSameAs matches, so changes to its index or
     * modes can reach the service directly.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private PendingLoader pendingLoader;
    /**
     * Last text passed to setTrackTitle. It is compared with the no_track string to tell an idle
     * title from a real one, decides whether updatePlayerUi rewrites the title, and is saved
     * across recreation.
     */
    private String statusText;

    /**
     * One reused toast, so a quick series of mode changes replaces the message on screen instead
     * of queuing toasts.
     */
    private Toast toast = null;
    /**
     * Tints for the controls, replaced in applyThemeColors. primaryColor marks active state and
     * normal text; accentColor, derived as the theme's secondary text colour, marks shuffle and
     * repeat when they are off.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    private boolean retainingInstance;

    /**
     * Binding state of the playback service: bindRequested is set before bindService so onStart
     * and playTrack do not bind twice, serviceBound is set once the connection arrives, and onStop
     * unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Switches for the context menu entries and the share toolbar action; all start true here.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Blink phase of the current-time label while paused; each blinker tick uses it and then flips
     * it.
     */
    private boolean titleVisible = false;


    /**
     * Playback service taken from the binder's serviceRef once connected; code below checks it for
     * null before use, and onDestroy drops it.
     */
    private AudioService audioService;
    /**
     * On connection, refreshes the controls, restarts the blink when this playlist is paused in
     * the service, then reconciles playlists: a service with no tracks takes this activity's list,
     * and a service already holding the same playlist lends its object to the activity and adapter
     * so both share one current index and player state.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null) {
                // The time label blinks only when the service is paused on this activity's
                // playlist, not on another screen's.
                if (isPlayingQueue() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused){
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist loadedList = audioService.getPlaylist();
                    // A service with no list, or an empty one, simply takes this playlist without
                    // starting playback.
                    if (loadedList == null || loadedList.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;//ensure we ignore the queue
                        audioService.setAutoResume(false);
                    } else {
                        // Same playlist already in the service: adopt the service's object rather
                        // than keeping a separate copy, so the list shows the service's current
                        // row and state.
                        if (playlist.isSameAs(loadedList)) {
                            playlist = loadedList;
                            audioService.retryCount = 0;//ensure we ignore the queue
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(loadedList);
                            }
                        }
                    }
                    // A launch-intent track wins over a pending refresh; both branches clear
                    // refreshPending so refreshList will not start playback a second time.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        refreshPending = false;
                    } else if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }
            // Both indicators read the saved preference first, so they show the stored modes even
            // when the service list carries other values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    /**
     * On connection, points the cache service at the shared "audio_cache.dat" store, merges and
     * deletes this screen's own cache file, then starts a CacheSyncTask; onStop cancels that task
     * through cacheTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The sync task is started after both calls, so it reads the cache state that results
            // from the switch and the merge.
            cacheService.switchToCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio63173_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads the activity's playlist, services and helpers through this field
            // rather than its own copies.
            cacheTask.activity = Audio63173.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // pendingLoader is dropped together with the binding.
            pendingLoader = null;
        }
    };

    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private CacheSyncTask cacheTask;

    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors playback broadcasts into the controls. Every broadcast is ignored unless the service
     * is playing this activity's playlist, so playback started by another screen does not drive
     * this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingQueue()) {
                return;
            }

            if ( "com.mivorio.dev452380.app468571.broadcast.STATE_CHANGED".equals( action) ) {
                String stateName = intent.getStringExtra( "com.mivorio.dev452380.app468571.extra.STATE");
                intent.getIntExtra( "com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant and NullPointerException when the state extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateName);
                switch (state) {
                    case Playing: {
                        // Playing: sync duration, position and title from the service, show the
                        // pause button and stop the blink so the time stays visible.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    // Paused: show the play button and let the blinker toggle the current-time
                    // label.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }
                    // Preparing means a new track is loading: show its text and the pause button
                    // at once and reset the clock to 0:00 before position updates arrive.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // seekBar is nulled in onStop, so it is looked up again before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is blanked unless it already shows the no_track text, so an
                        // idle message stays on screen after a stop.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                }
                // All rows are redrawn after every state change so the row marking the playing
                // track follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ( "com.mivorio.dev452380.app468571.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same unit as the seek bar maximum, which
                    // updatePlayerUi sets from the service's duration; missing extras give 0.
                    int position = intent.getIntExtra("com.mivorio.dev452380.app468571.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ( "com.mivorio.dev452380.app468571.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra( "com.mivorio.dev452380.app468571.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string. While the service is stopped,
                // non-empty text is replaced with an empty title unless the title already reads
                // no_track, matching what the Stopped case leaves on screen.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ( "com.mivorio.dev452380.app468571.broadcast.TRACK_CHANGED".equals(action)) {
                //nothing to be done here
            } else if ( "com.mivorio.dev452380.app468571.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra( "com.mivorio.dev452380.app468571.extra.ERROR_MESSAGE");
                // The error text replaces the title; since statusText then holds it,
                // updatePlayerUi will not overwrite it with the now-playing text while titleView
                // stays cached.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ( "com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_SET".equals( action) ) {
            } else if ( "com.mivorio.dev452380.app468571.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded list replaces the playlist and is
     * merged into the service, a failed load starts an expansion, and an expansion error stops the
     * progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.mivorio.dev452380.app468571.Audio63173.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action) ) {
                // Decided before the playlist field is replaced: the service only gets the new
                // list when it has none or was holding the old one, so playback of another
                // screen's list is left alone.
                boolean replaceService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Current modes are read before the swap and copied onto the loaded list, so a
                // list read from file takes the user's saved shuffle and repeat choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio63173_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist hands the list to the service as well, carrying over the
                    // service's current track position and player state.
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // savePlaylist publishes this list as the manager's current list and asks the
                    // manager to write it back to the json file.
                    savePlaylist();
                    if (replaceService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;//ensure we ignore the queue
                    }
                    updatePlayerUi();
                    if (audioService != null) {
                        if (isPlayingQueue() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused){
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
                return;
            } else if ( "com.mivorio.dev452380.app468571.Audio63173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action) ) {
                expandPlaylist();
                return;
            } else if ( "com.mivorio.dev452380.app468571.Audio63173.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action) ) {
                // Same swap as for a load, but without savePlaylist, because expandPlaylist
                // already asks the manager to save after expanding; the progress indicator is
                // hidden whether or not a list arrived.
                boolean replaceService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio63173_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (replaceService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;//ensure we ignore the queue
                    }
                }
                hideRefreshButton();
                return;
            } else if ( "com.mivorio.dev452380.app468571.Audio63173.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("com.mivorio.dev452380.app468571.Audio63173.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error stops the progress indicator; valueOf throws for a
                // status string that is not a PlaylistStatus name.
                String statusString = intent.getStringExtra( "com.mivorio.dev452380.app468571.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands newList to the playback service while keeping the service's track position. If the
     * service holds a list that is not equal to the activity's playlist, it must at least be the
     * same playlist as newList, otherwise nothing changes at all; when the service has no list,
     * newList is handed over as is.
     */
    private void mergePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newList)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the playing item;
                    // otherwise the item is found in newList by identity and then by uri. Example:
                    // the service reports index 3 but its item 3 is not the playing item X, X sits
                    // at 5 in newList, so newList's current index becomes 5; -1 leaves it
                    // unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The service's play state travels with the list so the adapter can mark the
                // playing row.
                newList.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.retryCount = 0;//ensure we ignore the queue
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass over the playlist that brings each known cache entry in line with the disk
     * and the player: a cached flag is dropped when media is unavailable or the file is gone, a
     * finished download is flagged or reset to NONE, queued downloads are resubmitted when online,
     * and the service's current track is marked STREAMING, PLAYING or PAUSED. It returns whether
     * any entry changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio63173 activity;
        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean useWifi = NetworkState.isMediaAvailable();
                boolean onlineState = NetworkState.isConnected();
                if (audioService != null) {
                    boolean samePlayer = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead;
                    // because the state marking below also requires samePlayer, no row is marked
                    // current then, and every row still marked PLAYING or STREAMING is set to
                    // STOPPED.
                    AudioItem currentItem = samePlayer ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks isCancelled on each row, so cancelling in onStop stops the
                    // pass between rows.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameItem = item.isSameTrack(currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A cached flag needs both NetworkState.isMediaAvailable and
                                    // the file on disk; losing either clears the flag.
                                    if (!(useWifi && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are resubmitted only while connected, and only
                                // for remote items that are not live streams; resubmitting alone
                                // does not mark the pass as changed.
                                if (onlineState && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!samePlayer || !sameItem)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets its state from the player whether
                            // or not the cache already knows it: STREAMING or PLAYING while
                            // playing, PAUSED while paused; any other player state skips the row
                            // through continue.
                            if (samePlayer && sameItem) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the cached flag and DOWNLOADED entries are
                    // reconciled; play states and queued downloads are left as they are.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(useWifi && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (useWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                //nothing to sync until the cache service is bound
            }
            // changed is boxed to a Boolean for AsyncTask's untyped result and unboxed in
            // onPostExecute.
            return  changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled task, as after onStop, skips the redraw; otherwise rows are redrawn only
            // when some entry changed.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * A cached file counts only when the cache service is bound, the name is non-empty, and the
     * path the service builds for it exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once storage write permission is held.
     * Without it, a rationale dialog asks first and requests on OK, or the permission is requested
     * directly; the answer comes back in onRequestPermissionsResult with the type as request code,
     * so the pending fields stay set until then. With permission the sound is set at once and the
     * pending state is cleared.
     */
    private void handleRingtoneRequest(int type, int index) {
        pendingRequestType = type;
        pendingItemIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch(which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The dialog answers later, so the stored
                                        // pendingRequestType supplies the request code rather than
                                        // the method parameter.
                                        ActivityCompat.requestPermissions( Audio63173.this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;

                                    default:
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }

            ActivityCompat.requestPermissions( this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        switch (type) {
            case SET_RINGTONE:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case SET_NOTIFICATION:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case SET_ALARM:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays. A
     * playlist carrying this screen's name, type, current modes and class name as id is first
     * published as the manager's current list; the intent then names the resources, the json file
     * and asks for a save after expanding. The answer arrives in PlaylistManagerReceiver, and the
     * refresh indicator stays shown until it does.
     */
    private void expandPlaylist() {
        Intent intent = new Intent( "com.mivorio.dev452380.app468571.Audio63173.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio63173_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio63173/playlist_5";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.repeatMode = getRepeatMode();
        builder.shuffleMode = getShuffleMode();
        builder.id = getClass().getName();
        Audio63173_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra( "com.mivorio.dev452380.app468571.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63173_track_files);
        intent.putExtra( "com.mivorio.dev452380.app468571.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63173_track_titles);
        intent.putExtra( "com.mivorio.dev452380.app468571.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63173_track_descriptions);
        intent.putExtra( "com.mivorio.dev452380.app468571.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63173_track_types);
        intent.putExtra( "com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME", "Audio63173_playlist.json");
        intent.putExtra( "com.mivorio.dev452380.app468571.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshButton();
    }

    /**
     * Asks the playlist manager to load the saved json playlist, passing maxAge in the max-age
     * extra in milliseconds; the answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
     * which starts an expansion.
     */
    private void loadPlaylistCached(long maxAge) {
        Intent intent = new Intent( "com.mivorio.dev452380.app468571.Audio63173.PlaylistManager.action.LOAD",
                null, this, Audio63173_PlaylistManager.class);
        intent.putExtra( "com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME", "Audio63173_playlist.json");
        intent.putExtra( "com.mivorio.dev452380.app468571.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Receives fetched metadata, clears the request state at once and posts the dialog work to
     * handler. Metadata that is present and not the empty instance adds the song title under the
     * track title and builds a five-line status block; otherwise only the title and description
     * are shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(ID_DIALOG_GETTING_INFO);
                    String shoutcastInfo = "";
                    // The empty-metadata check compares by identity with the TrackMetadata.empty()
                    // instance.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            // Example: track title "Radio" and song title "Tune" give "Radio", two
                            // line separators, then "Tune".
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder builder = new StringBuilder();
                        // A stream status of 0 reads as offline and any other value as online.
                        builder.append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline);
                        builder.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(newline);
                        builder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newline);
                        builder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newline);
                        builder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        shoutcastInfo = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new track always opens scrolled to the top, unlike a dialog restored after
                    // recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( ID_DIALOG_TRACK_INFO);

                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Ends the pending track-info request; called by the callback classes
     * Audio63173TrackInfoCallback and Audio63173TrackInfoRunnable.
     */
    static void resetTrackInfo(Audio63173 activity) {
        activity.infoTask = null;
        activity.pendingItem = null;
    }

    /** The track-info dialog opens scrolled to the top. */
    static void resetTrackInfoScroll(Audio63173 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * A swatch of -1 keeps the default controls background; the accent colour is always passed on
     * to applyThemeColors, where -1 means resolve from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int accent) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accent);
    }

    /*
        the swatch used for the toolbar may contain multiple colors,
        ensure consistency with the item background color
     */
    private void applyThemeColors(int themeColor) {
        int colorId = themeColor;
        // With -1, primaryColor becomes the toolbar theme's text colour; if that theme attribute
        // cannot be resolved, primaryColor keeps its previous value.
        if (themeColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                colorId = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
                primaryColor = colorId;
            }
        } else {
            primaryColor = colorId;
        }
        // accentColor starts equal to primaryColor and becomes the theme's secondary text colour
        // derived from primaryColor whenever the toolbar theme resolves.
        accentColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            int accent = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), primaryColor);
            accentColor = accent;
        }
        // Buttons and labels showing the main state take primaryColor; the shuffle and repeat
        // indicators start in accentColor, the colour their update methods use for the off state.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Builds the controls, the list and the playlist. A restored state brings back the info dialog
     * fields, the status text and the menu flags. The playlist then comes from the manager when it
     * is expandable, or directly from the resource arrays; if the manager is already loading or
     * expanding, its broadcast will deliver the list and only the flags are set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio63173_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById( R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id its own layout gives it instead
            // of taking one from the stub.
            controlsStub.setInflatedId( -1);

            // hide the stub if the controls could not be inflated
            View inflatedView = controlsStub.inflate();
            if (inflatedView == null) {
                controlsStub.setVisibility( View.GONE);
            }
        }

        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip measuring itself again when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppNameResolver.resolve(this);
        }

        boolean needPlaylistExpand = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo");
            // A restored info dialog or an info request in flight needs the playlist at once, so
            // the load below passes a max age of 0 instead of 86400000.
            needPlaylistExpand = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needPlaylistExpand = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            if (savedInstanceState == null) {
                // Only a fresh start reads AutoPlayTrack, so rotating the screen does not start
                // the track again.
                autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1);
            }
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // When the manager is idle, this screen starts the load itself or builds the list from
        // resources.
        if (!Audio63173_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio63173_track_types, R.array.Audio63173_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                if (!showingTrackInfo && !needPlaylistExpand) {
                    loadPlaylistCached(86400000L);
                } else {
                    loadPlaylistCached(0);
                }
            } else {
                //just use standard resource method
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio63173/playlist_5";
                builder = builder.fromResources(this, R.array.Audio63173_track_files, R.array.Audio63173_track_titles, R.array.Audio63173_track_descriptions, R.array.Audio63173_track_types);
                builder.type = Playlist.PlaylistType.AUTOMATIC;
                builder.repeatMode = getRepeatMode();
                builder.shuffleMode = getShuffleMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // The manager is already busy and its broadcast will bring the list; a fresh start
            // still needs the expandability flags, and an expansion in progress shows the
            // indicator.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio63173_track_types, R.array.Audio63173_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio63173_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        //volume keys control the music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Default theme colours now; onToolbarSwatchReady may repaint the controls later.
        applyThemeColors(-1);
    }

    /**
     * Created during activity construction on the main thread, so runnables posted from fetch
     * callbacks run on the main thread.
     */
    private final Handler handler = new Handler();
    /* the starting rotation we saved */
    private int lastRotation = -1;

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * The list scroll position and playlist state are written to preferences on every pause.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels a pending info fetch and stops the blinker; audioService is dropped so code that
     * checks it for null does nothing afterwards.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Back to an expandable playlist: an EXPANDED status read from the manager triggers a new
     * expansion, a SAVED one a load of the saved file; any other status keeps the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio63173_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistCached(86400000L);
            }
        }
    }

    /**
     * Scrolls to the row stored by saveScrollPosition, 0 when nothing is stored; refreshList calls
     * it after each adapter update.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is (NO_POSITION), together with the
     * playlist's player state and current index in this activity's private preferences; commit
     * writes them synchronously.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The scroll offset is read from the live dialog only while it is shown; otherwise
     * TrackInfoScrollY is not written and onCreate restores it as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is pending; restoring it makes onCreate load the playlist with
        // a max age of 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString( "LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString( "TrackInfoTitle", trackInfoTitle);
        outState.putString( "TrackInfoAlbum", trackInfoAlbum);
        outState.putString( "TrackInfoArtist", trackInfoArtist);
        outState.putString( "TrackInfoYear", trackInfoYear);
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString( "TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Checks the submenu entries that match the current modes: any shuffle mode other than
     * SEQUENTIAL checks the on entry, and a repeat mode not listed in the switch, such as OFF,
     * keeps repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem( R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch ( mode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(menuId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu);

        // With showShareAction the share item is pinned to the toolbar with its icon; otherwise it
        // is removed from the menu.
        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefresh is set, and progressWhenReady expands it
        // at once so a restored or early progress state shows.
        if (needRefresh) {
            refreshMenuItem = menu.findItem( R.id.refresh);
            if (progressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Shuffle choices leave handled false, so the superclass also receives them; repeat choices
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass());
                    startService( serviceIntent);
                }
                handled = true;
                break;

            // Share text prefers the service's now-playing text followed by the uri of a remote
            // track, then the playlist's current item through formatNowPlaying, and last the app
            // name. Example: title "Song" on remote uri u gives the listening_to string for
            // "Song", then a space and u.
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = formatNowPlaying(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppNameResolver.getAppName(this, themeColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.refresh:
                // The scroll position is saved before expanding so refreshList can restore it when
                // the expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

        }

        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // The menu entries are added with the action as the group id and the list position as the
        // item id (see onCreateTrackContextMenu). So the position comes from getItemId, the action from
        // getGroupId, and an item id of -1 is passed to the superclass untouched.
        int id = item.getGroupId();

        AudioItem audioItem;

        switch (id) {
            case ID_MENU_SHARE_TRACK:
                if (showShareMenu) {
                    Intent chooser = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlayingText = formatNowPlaying(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppNameResolver.getAppName(this, themeColor) );
                            }

                            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            chooser = intent;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (chooser != null) {
                        startActivity(chooser);
                    }
                }
                break;

            case ID_MENU_SET_RINGTONE:
                if (showRingtoneMenu) {
                    // Setting a sound needs the system write-settings permission first; without it
                    // the settings screen opens and onActivityResult resumes the parked request.
                    if (canWriteSettings()) {
                        handleRingtoneRequest(SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE, position);
                    }
                }
                break;

            case ID_MENU_SET_NOTIFICATION_SOUND:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION, position);
                    }
                }
                break;

            case ID_MENU_SET_ALARM_SOUND:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(SET_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM, position);
                    }
                }
                break;

            // Storing pendingItem and showing the progress dialog is enough: onPrepareDialog
            // starts the actual fetch.
            case ID_MENU_GET_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog( ID_DIALOG_GETTING_INFO);
                    }
                }
                break;

            // Downloads apply only to remote items that are not live streams; without a bound
            // cache service the request goes to AudioCacheService as a start intent instead of a
            // direct call.
            case ID_MENU_STREAM_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent( "com.mivorio.dev452380.app468571.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra( "com.mivorio.dev452380.app468571.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra( "com.mivorio.dev452380.app468571.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case ID_MENU_STREAM_CANCEL:
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Builds a PendingIntent that plays this row in the playback service, carrying the
            // playlist id, the manager's action prefix and a PendingIntent that reloads the saved
            // playlist, then passes it to the cache download so playback can start when the file
            // is ready. Each PendingIntent gets its own code from RequestCodes.next, since
            // PendingIntent matching ignores extras and would otherwise reuse an earlier one.
            case ID_MENU_STREAM_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist storedList = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev452380.app468571.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
                        if (storedList != null) {
                            playIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_ID", storedList.id);
                        }
                        playIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_MANAGER_PREFIX", Audio63173_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev452380.app468571.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio63173_PlaylistManager.createLoadIntent(this, "Audio63173_playlist.json");
                        playIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent serviceIntent = new Intent( "com.mivorio.dev452380.app468571.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra( "com.mivorio.dev452380.app468571.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra( "com.mivorio.dev452380.app468571.extra.AUTOPLAY", true);
                                serviceIntent.putExtra( "com.mivorio.dev452380.app468571.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case ID_MENU_STREAM_DELETE:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent( "com.mivorio.dev452380.app468571.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra( "com.mivorio.dev452380.app468571.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;


            // Pause, stop and clear-position touch the player only when the row is the current
            // track of this same playlist in the service.
            case ID_MENU_STREAM_PAUSE:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;//ensure we ignore the queue
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass());
                        startService( serviceIntent);
                    }
                }
                break;

            case ID_MENU_STREAM_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;//ensure we ignore the queue
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass());
                        startService( serviceIntent);
                    }
                }
                break;

            // Clearing the saved position also seeks the live track to 0 when the row is current;
            // otherwise it only resets the value the cache stores for the uri, which needs the
            // cache service, and the list is redrawn only if something was reset.
            case ID_MENU_STREAM_CLEAR_LAST_POSITION:
                if (audioService != null && playlist != null) {
                    boolean updateUiList = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;//ensure we ignore the queue
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemValue(playlist.getUri(position), 0);
                        }
                        updateUiList = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemValue(playlist.getUri(position), 0);
                            updateUiList = true;
                        }
                    }
                    if (updateUiList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Play and resume both start the row from playTrack; any resume position is left to
            // the service.
            case ID_MENU_STREAM_PLAY:
            case ID_MENU_STREAM_RESUME:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    //only allow on cellular phones
    private boolean isCellularPhone() {
        // When no telephony service is returned the device counts as a phone, so the ringtone
        // option stays available.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid row, not a live stream, and a
     * phone for the ringtone type; each failure shows a toast naming the sound kind where it
     * applies. On success SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtone(int index, int ringtoneType)
    {
        if (!isStorageMounted()) {
            Toast.makeText( this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            }
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    Toast.makeText( this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent serviceIntent = new Intent( this, SetRingtoneService.class);
                serviceIntent.putExtra( "com.mivorio.dev452380.app468571.SetRingtoneService.AUDIO_ITEM", audioItem);
                serviceIntent.putExtra( "com.mivorio.dev452380.app468571.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra( "com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(serviceIntent);
            } else {
                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws for any value other than the three RingtoneManager types, which are the only ones the
     * SET_ mapping passes in.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException( "Invalid type: " + ringtoneType);
        }
    }

    /**
     * Attaches or updates the adapter, restores the scroll position, then starts playback when
     * asked: a launch track or a pending refresh plays only if the service is stopped, or paused
     * on a different playlist, so a paused track of this list is not restarted. The one-shot
     * requests are cleared either way, but only when both playlist and service are present.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio63173));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!refreshPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Marks index as current and, when the adapter has an item there and the service is present,
     * hands the playlist to the service and starts that index. titleView is dropped so the next
     * updatePlayerUi rewrites the title with the new track's text. When not bound yet it also
     * binds with the same intent and returns, and onServiceConnected updates the UI.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;//ensure we ignore the queue
                audioService.setAutoResume(false);
                Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra( "com.mivorio.dev452380.app468571.extra.TRACK_INDEX", index);
                startService( intent);
                titleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService( intent, audioConnection, Context.BIND_AUTO_CREATE);
                    return;
                }
                updatePlayerUi();
            }
        }
    }

    /**
     * Does nothing without the seek bar view. When the service plays this playlist it enables
     * seeking, copies duration and position, showing 0:00 where the service reports -1, starts the
     * one-second progress loop while playing and installs a seek listener; otherwise it resets
     * every control to the idle no_track state.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingQueue()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the player; updates from progressUpdater and
                        // broadcasts arrive with fromUser false.
                        if (fromUser && audioService != null) {
                            if (isPlayingQueue()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        //empty
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        //empty
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when the caller reports playing and the
     * service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingQueue = isPlaying && isPlayingQueue();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingQueue) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingQueue) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Back from the write-settings screen: a granted permission replays the parked request through
     * handleRingtoneRequest, which may still ask for storage permission; a refusal drops the
     * request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingItemIndex != -1) {
                        handleRingtoneRequest(pendingRequestType, pendingItemIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private static boolean isStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(state);
    }

    /**
     * statusText is updated even when the view is missing, so later state checks and the saved
     * state see the new text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Ends the blink and leaves the time visible; it does nothing until currentTimeView has been
     * looked up.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick shows or hides the current-time label by titleVisible and flips it; TitleBlinker
     * controls the timing.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Refreshes the position once a second and reposts itself only while the service is playing,
     * so the loop ends on pause or stop. A position of -1 is passed to the seek bar unchanged
     * while the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the two managed dialogs; their contents are filled in onPrepareDialog each time they
     * are shown. OK and cancel on the info dialog clear showingTrackInfo, so a later save records
     * it as closed.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        LayoutInflater factory;

        switch (id) {
            case ID_DIALOG_TRACK_INFO:
                factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                .create();
                break;

            case ID_DIALOG_GETTING_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch, forgets the request and removes the dialog; nothing
                // happens when no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog( ID_DIALOG_GETTING_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, shows each non-empty field with its heading and divider, hides empty
     * ones, and restores the scroll offset after layout. For the progress dialog this is where the
     * fetch starts, with the task chosen by item kind: live streams get stream metadata, assets
     * are read through an asset file descriptor and other items through their uri.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog( id, dialog);

        if (id == ID_DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title is replaced by the track_has_no_title text instead of being
                    // hidden like the other fields.
                    String fieldText = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    titleTextView.setText( fieldText);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText( trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText( trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText( trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText( trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText( trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the restored text is laid out;
                            // scrolling before layout has no content height to move within.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == ID_DIALOG_GETTING_INFO) {
            if (pendingItem != null) {
                AudioItem item = pendingItem;
                // A live stream is queried for metadata when isNewBadUrl holds for its uri;
                // otherwise the dialog opens with empty metadata.
                if (item.trackType.isLiveStream()) {
                    if (isNewBadUrl(item.uri)) {
                        pendingItem = item;
                        Audio63173TrackLoadCallback receiver = new Audio63173TrackLoadCallback(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(receiver);
                        infoTask = fetchTask;
                        fetchTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    Audio63173TrackInfoCallback receiver = new Audio63173TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(receiver);
                        this.infoTask = infoTask;
                        try {
                            AssetFileDescriptor descriptor = null;
                            String fileName = item.uri;
                            // Asset paths are relative to the playlist folder when it is set:
                            // folder "music" and uri "a.mp3" open "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            descriptor = getAssets().openFd(fileName);
                            infoTask.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio63173TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(receiver);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    }
                }
            } else {
                // A progress dialog with no pending item, as after a restore without a saved
                // request, posts the failure runnable.
                if (handler != null) {
                    handler.post(new Audio63173TrackInfoFailedRunnable(this));
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view as a progress indicator; if the menu is not built
     * yet, progressWhenReady makes onCreateOptionsMenu do it later.
     */
    private void showRefreshButton() {
        boolean useWaitCursor;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            useWaitCursor = false;
        } else {
            useWaitCursor = true;
        }
        progressWhenReady = useWaitCursor;
    }

    /**
     * Collapses the indicator and clears the deferred request, so a later menu rebuild does not
     * show progress.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Shared preferences holding the repeat and shuffle modes, separate from the activity
     * preferences that keep the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev452380.app468571.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins and an unset key yields OFF; the playlist, service and OFF
     * fallbacks are reached only when loadRepeatPref returns null, which happens when no
     * preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else  {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the preference under PLAYLIST_MODE, then the playlist, the
     * service and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else  {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * valueOf throws IllegalArgumentException when the stored string is not a RepeatMode name.
     */
    private  Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf( prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * valueOf throws IllegalArgumentException when the stored string is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf( prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Binds the playback service once per start, binds the cache service on every start, registers
     * the three receivers with the local broadcast manager, then syncs the controls. Each receiver
     * is created only when absent, since onStop unregisters and nulls them.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev452380.app468571.audio.action.START", null, this, AudioService.class);
            intent.putExtra( "com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        cacheBindRequested = true;
        bindService(new Intent("com.mivorio.dev452380.app468571.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app468571.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev452380.app468571.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev452380.app468571.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev452380.app468571.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev452380.app468571.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev452380.app468571.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev452380.app468571.Audio63173.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction( "com.mivorio.dev452380.app468571.Audio63173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction( "com.mivorio.dev452380.app468571.Audio63173.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction( "com.mivorio.dev452380.app468571.Audio63173.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction( "com.mivorio.dev452380.app468571.Audio63173.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
     * sync task, unbinds both services when bound or pending, unregisters the receivers and drops
     * cached views so the next onStart looks them up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio63173_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    /**
     * The list reaches the manager by being published as its current playlist before the SAVE
     * intent, not as an intent extra.
     */
    private void savePlaylist() {
        Intent intent = new Intent( "com.mivorio.dev452380.app468571.Audio63173.PlaylistManager.action.SAVE", null, this, Audio63173_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME", "Audio63173_playlist.json");
        Audio63173_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play hands this playlist to the service and starts its current index, or 0
                    // when there is no playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;//ensure we ignore the queue
                        Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex(): 0);
                        intent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass());
                        startService( pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass());
                        startService( stopIntent);
                    }
                    break;

                case R.id.prev:
                    // While the service plays this playlist, prev and next go through the service;
                    // otherwise they only move the playlist's current row and redraw the list.
                    if (isPlayingQueue()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService( prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingQueue()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService( nextIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_repeat:
                    // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                    // naming the new mode.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Each tap toggles between SEQUENTIAL and SHUFFLE with a toast.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
            }
        }
    }

    /**
     * Applies the mode to this playlist and the service's list and stores it under PLAYLIST_MODE.
     * When shuffling, the service list is reshuffled only if its order differs from ours; if it is
     * the same playlist the activity adopts it so list and playback share one order. When both are
     * one object, it was shuffled once above and hasSameOrder keeps it from a second shuffle.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = playlist != null ? !serviceList.hasSameOrder(playlist) : true;
                if (needsShuffle) {
                    serviceList.shuffle();
                    if (playlist != null && playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses primaryColor; SEQUENTIAL and any other mode
     * reset the shuffle drawable and use accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int colorFilter;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = accentColor;
                    break;

                case SHUFFLE:
                    colorFilter = primaryColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = accentColor;
                    break;
            }
            shuffleIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service receives the mode through setRepeatMode rather than on its list;
     * the mode is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat drawable
     * and differ only by colour, accentColor for off and primaryColor for all.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int resId;
            int colorFilter;
            switch (mode) {
                case OFF:
                    resId = R.drawable.ic_repeat_black_24dp;
                    colorFilter = accentColor;
                    break;

                case ONE_TRACK:
                    resId = R.drawable.ic_repeat_one_black_24dp;
                    colorFilter = primaryColor;
                    break;

                case ALL_TRACKS:
                    resId = R.drawable.ic_repeat_black_24dp;
                    repeatIndicator.setImageDrawable(getResources().getDrawable(resId));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorFilter = primaryColor;
                    break;

                default:
                    resId = R.drawable.ic_repeat_black_24dp;
                    colorFilter = accentColor;
                    break;
            }
            repeatIndicator.setImageDrawable(getResources().getDrawable(resId));
            repeatIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reuses one toast, created with an empty text on first use; null or empty messages show
     * nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Entries are added only for valid rows. A row whose item is null still gets the sound and
     * share entries under a generic header, but no info entry; the ringtone entry also needs
     * isCellularPhone.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add( ID_MENU_GET_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (showRingtoneMenu && isCellularPhone()) {
                    menu.add( ID_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (showNotificationMenu) {
                    menu.add( ID_MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmMenu) {
                    menu.add( ID_MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareMenu) {
                    menu.add( ID_MENU_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Example: title "Song", artist "A", album "B" gives "Song (A, B)", then a space and the uri
     * if the item has a link. Without a title only the uri is used, or nothing. A non-empty result
     * is wrapped in the "listening to" string; an empty one is returned as "".
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Missing parts leave no empty separators: title "Song" with artist "A" and year
                // "Y" gives "Song (A, Y)", and with only year "Y" gives "Song (Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
            } else {
                title = "";
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }
        return title.length() > 0 ? getString( R.string.listening_to, title) : "";
    }

    /**
     * Parks the request, then asks the user before opening the system write-settings screen; OK
     * and Cancel share one listener and are told apart by which.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestType = type;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which){
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the system write-settings screen for this package. Its
                                // return reaches onActivityResult with REQUEST_WRITE_SETTINGS, and
                                // the pending type and row stay set until then.
                                intent.setData(Uri.parse("package:com.mivorio.dev452380.app468571"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * OK and Cancel share one listener; dismissing with back or an outside touch goes to
     * cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True for a non-null value that differs from lastBadUrl; null gives false.
     */
    private boolean isNewBadUrl(String url) {
        if (url != null && !url.equals(lastBadUrl)) {
            return true;
        }
        return false;
    }

    /**
     * True when the service holds a playlist that isSameAs this activity's; AudioServiceReceiver,
     * the prev and next buttons, seeking and the play/pause choice are gated on it.
     */
    private boolean isPlayingQueue() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Audio63173_activity_title);
    }

    /**
     * Delegates to the static helper shared by all instances, with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        boolean canAccess = true;
        if (!themeHelper.isParentReachable(this, "material")) {
            canAccess = false;
        }
        return canAccess;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
        // intentionally empty
    }

    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static boolean initialized = true;
    /**
     * One helper shared by every instance of this activity.
     */
    private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();
}
