/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, seek, shuffle and repeat
 * controls. Playback is handed to a bound AudioService, and downloads to a bound
 * AudioCacheService. The playlist is either built straight from resource arrays in onCreate or
 * requested from the Audio63171_PlaylistManager service, whose results come back as local
 * broadcasts that swap in the new playlist and sync it into AudioService. onStart binds both
 * services and registers three broadcast receivers, and onStop unbinds and unregisters them and
 * saves the playlist. Shuffle and repeat modes are stored in shared preferences, and the stored
 * value overrides the playlist's own mode.
 */
package com.mivorio.dev452380.app468571;

import android.Manifest;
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
 * Acts as its own click listener for the music-control buttons and as the item-click and
 * context-menu listener that PlaylistAdapter calls back for each row, so a row tap and the play
 * button both end up in playTrackAt or an AudioService intent.
 */
public class Audio63171 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean sInitialized = true;

    /**
     * One helper instance shared by every instance of this activity, created in the static block
     * below and used only by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper helper;

    static {
        helper = new MivorioActivity.ActivityHelper();
    }

    /**
     * -1 means not yet resolved. onCreate fills it from AppNameResolver.resolve, and the share
     * paths pass it to AppNameResolver.getAppName for the fallback share text.
     */
    int defaultColor = -1;
    /**
     * Starting tint for the controls. applyThemeColors replaces it from the toolbar theme or from
     * the swatch accent colour before the controls are normally seen.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Last text put in the track-title view by setTrackTitle. It is kept even when the view is
     * missing, saved under "StatusText", and compared against the no_track string to decide
     * whether a real title is showing.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Together with pendingTrackIndex, holds a ringtone, notification or alarm request (1, 2 or 3)
     * while the write-settings and storage-permission dialogs are open. -1 in either means nothing
     * is pending, and both are reset to -1 once the request ends.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the visible one
     * instead of queueing another toast.
     */
    private Toast toast = null;
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBound is set once onServiceConnected runs; serviceBinding is set when bindService is
     * called. onStart skips binding while either is true, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * cacheServiceBound follows the cache connection callbacks; cacheBindRequested is set on every
     * onStart bind so onStop can unbind even before the connection arrives.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * These four flags gate which entries onCreateTrackContextMenu adds and which actions
     * onContextItemSelected will run.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Read in onCreateOptionsMenu: true pins the share item to the action bar, false removes it.
     */
    private boolean shareMenuVisible = true;
    /**
     * Flipped by each titleBlinker tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Content view of track-info dialog 2, inflated in onCreateDialog. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * These fields are the content of the track-info dialog. They are saved in onSaveInstanceState
     * and restored in onCreate so the dialog shows the same text after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is non-null while progress dialog 3 is waiting,
     * saved as a parcelable, and a restored non-null value makes onCreate load the playlist with a
     * zero max age.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running fetch for the track info. It is cancelled by the progress dialog's cancel listener
     * and in onDestroy, and cleared when results are shown.
     */
    MetadataTask trackInfoTask;
    /**
     * A live-stream URL equal to this value is not queried for metadata. volatile makes a write
     * from another thread visible to the UI thread without locking.
     */
    volatile String lastBadUrl;
    /**
     * True when the resource arrays describe a playlist that must be loaded or expanded through
     * the playlist manager service rather than built directly.
     */
    private boolean playlistExpandable;
    /**
     * When true and no auto-play index is set, the next service connection or refreshPlaylistView
     * starts track 0. Both places reset it after use.
     */
    private boolean pendingRefresh;
    /**
     * Created on the thread that constructs the activity, so posted runnables run on the main
     * thread where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    private boolean isRetaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to start the refresh animation made before the refresh menu item
     * existed; onCreateOptionsMenu starts it once the item is found.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none. It is played once,
     * either on service connection or in refreshPlaylistView, then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. It may be replaced by the service's own instance when both
     * describe the same playlist, so that the index and state changes of one are seen by the
     * other.
     */
    private Playlist playlist;
    private PendingLoader cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through serviceRef. The null checks that follow let a
            // null result leave the screen in its idle state.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so the controls first reflect
            // whatever the service is already playing.
            updatePlayerControls();

            // If the service is paused on this playlist, the time display resumes blinking, as it
            // does after a Paused broadcast.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            // Reconciles the two playlists: an empty or missing service playlist is replaced by
            // this one; a service playlist that isSameAs this one is adopted here, and the adapter
            // is pointed at it so both share one instance. A different playlist in the service is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // The launch-intent track wins over pendingRefresh. Example: autoPlayTrackIndex 2
                // plays track 2 and resets the index to -1, so a later rebind does not restart it;
                // pendingRefresh is dropped too.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingRefresh = false;
                } else
                    if (pendingRefresh) {
                        playTrackAt(0);
                        pendingRefresh = false;
                    }
            }

            // The indicators come from getShuffleMode and getRepeatMode, which prefer the stored
            // preference over the playlist or service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference, and onDestroy
            // clears it.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. Each connection also starts a new CacheSyncTask that checks
     * the playlist's cache entries against the files on disk.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Selects audio_cache.dat first, then calls mergeAndDelete with the per-activity cache
            // file name. The order keeps the selected cache in place before the other file is
            // processed.
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio63171_cache.dat");
            // Kept in a field so onStop can cancel it. activity must be set before execute because
            // doInBackground reads the playlist and services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio63171.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Builds the share text. Example: title "Song", artist "A", no album, year "1999" and a web
     * URL give "Song (A, 1999) <url>". With no title, only the URL is used. Either way the result
     * is formatted into the listening_to string; with neither, it is empty.
     */
    private String buildTrackDescription(AudioItem currentTrack) {
        String result = "";
        if (currentTrack != null) {
            if (currentTrack.title != null && currentTrack.title.length() > 0) {
                String title = currentTrack.title;
                String artist = currentTrack.artist;
                String album = currentTrack.album;
                String year = currentTrack.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Separators appear only between parts that are present. Example: title "Song", no
                // artist, album "B" and year "2000" give "Song (B, 2000)"; only year "2000" gives
                // "Song (2000)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Only remote items get their URI appended, so local assets share just the tag
                // text.
                if (currentTrack.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += currentTrack.uri;
                }
                result = title;
            } else if (currentTrack.uri != null && currentTrack.uri.length() > 0) {
                result = currentTrack.uri;
            }
        }
        // The text is wrapped in listening_to only when it is not empty, so the callers' app-name
        // fallback applies when both title and URL are empty.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Row taps from PlaylistAdapter. A negative position, such as a row that is no longer bound,
     * is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        String eventName = getEventName();
        String label = getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses its group id as the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and the row position as its item id, which onContextItemSelected reads back. An
     * invalid position adds nothing.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        // The info entry needs a real item; without one only the generic header is set, but the
        // sound and share entries are still offered.
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(
                    6,
                    position,
                    0,
                    R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio; notification and alarm sounds do not.
        if (ringtoneAllowed && hasPhoneService()) {
            contextMenu.add(
                    1,
                    position,
                    0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            contextMenu.add(
                    2,
                    position,
                    0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            contextMenu.add(
                    3,
                    position,
                    0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            contextMenu.add(
                    4,
                    position,
                    0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio63171_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with "material" as the second argument.
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True only when a service is known and its playlist isSameAs this one. Most service-driven UI
     * updates and the prev/next delegation depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && !(playlist == null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Asks the playlist manager service to read Audio63171_playlist.json, passing maxAge as its
     * MAX_AGE_MILLISECS extra. Callers pass 0 or 86400000 (24 hours). The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev452380.app468571.Audio63171.PlaylistManager.action.LOAD", null, this,
                Audio63171_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME", "Audio63171_playlist.json");
        loadIntent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Asks the playlist manager to build the playlist from the four resource arrays and save it to
     * the JSON file afterwards. The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and
     * either one stops the refresh animation started at the end.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev452380.app468571.Audio63171.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio63171_PlaylistManager.class);

        // The builder gets only name, type, modes and id here; the track content comes from the
        // resource arrays the manager reads.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

        playlistBuilder.name = "Audio63171/playlist_3";

        playlistBuilder.type = Playlist.PlaylistType.AUTOMATIC;

        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();

        // The empty playlist is handed over through the manager's static slot before startService.
        // The intent is delivered later, so the playlist is already in place when the manager
        // handles it.
        Audio63171_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expandIntent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63171_track_files);
        expandIntent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63171_track_titles);
        expandIntent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63171_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63171_track_types);
        expandIntent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME", "Audio63171_playlist.json");
        expandIntent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
        // screen. The result code is not used because canWriteSettings asks the system directly.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // With the permission granted, the stored request moves on to the
                    // storage-permission step. Without it the request is dropped.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStorageAndSetRingtone(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            // Play gives the service this playlist and starts it at the playlist's current index,
            // or at 0 when there is no playlist. PLAYER_TYPE is always 0 here.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int playTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", playTrackIndex);
                    playIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    String eventName = getEventName();
                    String label = getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Prev and next go to the service only while it plays this playlist. Otherwise only
            // the local index moves and the rows are redrawn, without any playback.
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Toggles between the two modes. Any mode other than SEQUENTIAL counts as on, so the
            // next tap turns shuffle off.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
            // step.
            case R.id.indicator_repeat:
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items built in onCreateTrackContextMenu carry the playlist position as item id and the action
        // as group id. An id of -1 means no track, so the item goes to the superclass.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem selectedItem;
        Intent shareIntent;

        // Groups 6 and 1–4 come from onCreateTrackContextMenu. Groups 11–19 act on the same
        // position-in-item-id convention.
        switch (item.getGroupId()) {
            // Records the item and shows progress dialog 3. onPrepareDialog for that dialog starts
            // the fetch, and the result later opens dialog 2.
            case 6:
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        gettingTrackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            // Sound entries first need the write-settings permission and then storage permission.
            // The group id 1, 2 or 3 is passed on as the request code, which
            // onRequestPermissionsResult maps to ringtone, notification or alarm.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Shares the selected row, not the playing track. An empty description falls back to
            // listening_to with the app name.
            case 4:
                if (shareAllowed) {
                    shareIntent = null;
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String track = buildTrackDescription(selectedItem);
                            if (track.length() == 0) {
                                track = getString(R.string.listening_to,
                                        AppNameResolver.getAppName(this, defaultColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, track);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Downloads the track and plays it when done. A PendingIntent for AudioService's play
            // action carries the position, playlist id, manager action prefix, optional title and
            // a nested PendingIntent that reloads the playlist file. Live streams and items that
            // cannot be downloaded are skipped without a message.
            case 11:
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                        // PendingIntents that differ only in their extras count as the same, and
                        // with flags 0 an existing one is reused with its old extras. Fresh
                        // request codes from RequestCodes.next keep each download's intents apart.
                        int requestCode = RequestCodes.next();
                        Playlist localPlaylist = playlist;
                        String autoPlayTitle = selectedItem.title;
                        Intent autoPlayIntent = new Intent("com.mivorio.dev452380.app468571.audio.action.PLAY", null, this,
                                AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_ID",
                                    localPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio63171_PlaylistManager.getActionPrefix());
                        if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev452380.app468571.extra.TITLE", autoPlayTitle);
                        }
                        Intent loadPlaylistIntent = Audio63171_PlaylistManager.createLoadIntent(this,
                                "Audio63171_playlist.json");
                        autoPlayIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadPlaylistIntent, 0));
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this,
                                requestCode, autoPlayIntent, 0);
                        if (autoPlayPendingIntent != null) {
                            // When bound, the cache service is called directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true starts it with the same
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true,
                                        autoPlayPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev452380.app468571.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI",
                                        selectedItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY_INTENT",
                                        autoPlayPendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without auto-play, using the same downloadable and non-live checks
            // as group 11.
            case 12:
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable()
                            && !selectedItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(selectedItem.uri);
                        } else {
                            Intent activeIntent = new Intent("com.mivorio.dev452380.app468571.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            activeIntent.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI",
                                    selectedItem.uri);
                            activeIntent.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY", false);
                            startService(activeIntent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; there is no intent fallback as in the
            // download and delete groups.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row, like a tap on it.
            case 14:
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop (17) act only when the row is the service's current track in this
            // playlist. Other rows are ignored.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Rewinds the row. For the service's current track it seeks to 0 and resets the cache
            // value. For any other row only the cache value is reset, which needs the cache
            // service. Rows are redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemValue(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly when bound or through a DELETE intent to
            // AudioCacheService otherwise.
            case 19:
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(selectedItem.uri);
                        } else {
                            Intent activeIntent = new Intent("com.mivorio.dev452380.app468571.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            activeIntent.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI",
                                    selectedItem.uri);
                            startService(activeIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every known group reports the event as handled, even when its preconditions failed and
        // nothing was done.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for registering and unregistering the three receivers in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio63171_activity_title);

        // Inflates the music-control bar. With an inflated id of -1 (View.NO_ID) the inflated root
        // keeps the id from its own layout instead of taking the stub's id.
        ViewStub viewStub = ((ViewStub) findViewById(R.id.music_controls));
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached from an earlier lookup, so findViewById runs only when
        // the field is empty. Every control present gets this activity as its click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = ((ImageButton) findViewById(R.id.prev));
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = ((ImageButton) findViewById(R.id.next));
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = ((ImageButton) findViewById(R.id.indicator_repeat));
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // No null check: the layout must contain R.id.recycler, or the next call fails.
        recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; later calls find it already set.
        if (defaultColor == -1) {
            defaultColor = AppNameResolver.resolve(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the track-info and title state, so the managed dialogs that Android restores
        // find their content. A saved title is shown at once, before the service connects.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = gettingTrackInfoItem != null;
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
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // The auto-play index is read only on a fresh start, so a rotation does not replay the
            // track.
            if (savedInstanceState == null) {
                autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            }
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        // If the manager is not already loading, an expandable playlist is loaded from its file,
        // with a zero max age while a track-info dialog is restored and 24 hours otherwise. A
        // non-expandable playlist is built directly from the four resource arrays and shown at
        // once.
        pendingRefresh = false;
        if (!Audio63171_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio63171_track_types,
                            R.array.Audio63171_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

                playlistBuilder.name = "Audio63171/playlist_3";
                playlistBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio63171_track_files,
                        R.array.Audio63171_track_titles,
                        R.array.Audio63171_track_descriptions,
                        R.array.Audio63171_track_types);

                playlistBuilder.type = Playlist.PlaylistType.AUTOMATIC;

                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.id = getClass().getName();

                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running, for example after a rotation. No new request is sent, the
            // flags are recomputed only on a fresh start, and the spinner restarts if the manager
            // is expanding.
            if (savedInstanceState == null) {
                needRefreshAction =
                        playlistExpandable =
                                Playlist.isExpandable(this, R.array.Audio63171_track_types,
                                        R.array.Audio63171_track_files);
            }
            if (Audio63171_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, contentAdLayout);

        // The display rotation is read once here into displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the colours from the toolbar theme instead of a swatch
        // accent.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the collected track info; dialog 3 is the indeterminate progress shown
        // while it is fetched. Dismissing dialog 2 either way clears showingTrackInfo, so it is
        // not shown again after recreation.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets the item.
                // removeDialog drops the managed instance so it is not restored later. Nothing
                // happens when no task is running.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Sets the share item as always-shown and gives it the share icon; when sharing is hidden
        // the item is removed.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. If an animation was requested
        // before the menu existed, it starts now that the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Cancels the fetch and stops the blinker; unbinding and unregistering were already done in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;

        if (titleBlinker != null) {
            titleBlinker.stop();
        }

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            // The scroll position is saved before expanding, so the rebuilt list can scroll back
            // to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                String eventName = getEventName();
                String label = getActivityTitleForAnalytics();
                isHandled = true;
                break;
            // Prefers the service's now-playing text while a track is loaded, skipping the
            // no_track placeholder. Example: text "Song" and a remote URI u give
            // listening_to("Song") followed by " u", with the URI outside the wrapped text.
            // Otherwise the playlist's current item goes through buildTrackDescription.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        text = buildTrackDescription(item2);
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppNameResolver.getAppName(this, defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                isHandled = true;
                break;
            // The shuffle radio items leave isHandled false, so the event also reaches the
            // superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The repeat radio items need a playlist; with none, nothing changes and the event
            // goes on to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                isHandled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            default:
                break;
        }
        if (isHandled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the first fully visible row and the playlist's state each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        isRetaining = false;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each of the five sections (artist, album, year, the trackInfoShoutcast text and
                // description) shows its heading, divider and text only when its value is not
                // empty, so the dialog has no blank sections. The title falls back to
                // track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable because scrollTo
                            // has no effect before the ScrollView has laid out its content.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // restore the scroll position once the layout has been done
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Picks the fetcher by track kind: live streams query stream metadata, assets are
                // read through an asset file descriptor, and other items use StreamInfoTask. Each
                // result comes back through the listener, which ends in showing dialog 2.
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // A URL equal to lastBadUrl, or a null URL, skips the fetch and shows the
                        // info dialog without stream metadata.
                        if (!isNewLastBadUrl(item.uri)) {
                            showTrackInfo(item, TrackMetadata.empty());
                        } else {
                            gettingTrackInfoItem = item;
                            MetadataListener shoutcastCallback =
                                    new MetadataListener(this, item);
                            MetadataFetchTask shoutcastTask =
                                    new MetadataFetchTask(shoutcastCallback);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[] {
                                item.uri
                            });
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        Audio63171TrackInfoListener assetCallback =
                                new Audio63171TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(assetCallback);
                            trackInfoTask = assetInfoTask;
                            try {
                                final String url = item.uri;
                                String fileName;
                                // Assets sit under the playlist's folder when one is set.
                                // Example: folder "music" and url "a.mp3" give "music/a.mp3".
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    fileName = playlist.folder + "/" + url;
                                } else {
                                    fileName = url;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[] {
                                    getAssets().openFd(fileName)
                                });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(assetCallback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] {
                                item.uri
                            });
                        }
                    }
                } else {
                    // No item to fetch, for example after recreation without a saved item, so a
                    // failure runnable is posted to handle the progress dialog.
                    if (handler != null) {
                        handler.post(new TrackInfoFailureTask(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Checks the radio entry that matches the current shuffle mode and repeat mode each time the
     * menu opens. An unknown repeat mode falls back to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu modeMenu;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            modeMenu = item.getSubMenu();
            if (modeMenu != null) {
                item = modeMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            modeMenu = item.getSubMenu();
            if (modeMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int resID = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        resID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resID = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = modeMenu.findItem(resID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Codes 1, 2 and 3 come from requestStorageAndSetRingtone and map to ringtone,
        // notification and alarm. A denial does nothing. The pending request is cleared for every
        // code, including ones handed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When coming back to an expandable playlist, the manager's status decides what happens:
     * EXPANDED expands again, SAVED reloads with a 24-hour max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio63171_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change. onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // TrackInfoScrollY is written only while dialog 2 is showing; otherwise onCreate restores
        // the default 0.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // The remaining fields are written every time; null strings are stored as null and come
        // back as null.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Player type is re-read on every start, so a change made elsewhere applies here.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only if neither bound nor binding. BIND_AUTO_CREATE creates the service if it is
        // not running, and the result arrives in audioServiceConnection.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent playIntent = new Intent("com.mivorio.dev452380.app468571.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; onStop unbinds it every time, which keeps the
        // binds in pairs.
        cacheBindRequested = true;
        bindService(new Intent("com.mivorio.dev452380.app468571.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null. onStop unregisters it and
        // clears the field, so each start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app468571.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev452380.app468571.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev452380.app468571.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev452380.app468571.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev452380.app468571.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev452380.app468571.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app468571.Audio63171.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev452380.app468571.Audio63171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev452380.app468571.Audio63171.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev452380.app468571.Audio63171.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev452380.app468571.Audio63171.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the connection arrives audioService may be null, and the controls then show the
        // idle, no-track state.
        updatePlayerControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the playlist unless the manager is already saving or expanding, so two writes to
        // the JSON file do not overlap.
        if (playlistExpandable) {
            if (!Audio63171_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync task is stopped so it does not keep using the service references after
        // unbinding.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding whenever a bind was requested also releases a connection that is still
        // pending.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped, so later use looks them up again; progressUpdater stops
        // once seekBar is null.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * -1 means no toolbar colour was found; the control bar then keeps its background, but the
     * accent is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int newToolbarColor, int newAccentColor) {
        if (newToolbarColor != -1) {
            toolbarColor = newToolbarColor;
            {
                LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
                if (musicControls != null) {
                    musicControls.setBackgroundColor(toolbarColor);
                }
            }
        }
        applyThemeColors(newAccentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The local list is reshuffled whenever shuffle is chosen. The service's list is reshuffled
     * only if its content differs, so a shared instance is not shuffled twice; a separate copy of
     * the same playlist is then taken over, so both keep one order. The mode is persisted and
     * overrides the playlist's mode on later reads.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Only do servicePlaylist.shuffle if the contents differs
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                    if (playlist != null && playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPreferencesForApp();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null, so only the control-bar buttons show a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with the active colour. SEQUENTIAL and any other
     * value reset the icon and use the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service, the local playlist and the preference. Reads through
     * getRepeatMode then return this value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPreferencesForApp();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and ALL_TRACKS share the repeat icon and differ only by tint; ONE_TRACK switches to the
     * repeat-one icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * setRingtone needs mounted external storage before sending a track to SetRingtoneService.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False for a null URL or one equal to lastBadUrl. Example: lastBadUrl null and url "x" give
     * true, so the metadata fetch runs.
     */
    private boolean isNewLastBadUrl(String url) {
        return (url != null) && !url.equals(lastBadUrl);
    }

    /**
     * With -1 the active colour is the toolbar theme's text colour; otherwise it is the given
     * accent. The inactive colour is the theme's secondary text colour, or the active colour when
     * the theme resource is 0. Example: accent c and no toolbar theme make both colours c.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                Context themeWrapper = ThemeUtils.createThemedContext(this, toolbarThemeRes);
                activeColor = ThemeUtils.getTextColor(themeWrapper);
            }
        } else {
            activeColor = accentColor;
        }
        inactiveColor = activeColor;

        int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            Context themeWrapper = ThemeUtils.createThemedContext(this, toolbarThemeRes);
            inactiveColor = ThemeUtils.getSecondaryTextColor(themeWrapper, activeColor);
        }

        // Playback controls and time texts use the active colour. Shuffle and repeat start
        // inactive, and their update methods re-tint them according to the mode.
        ImageView iconImageView = (ImageView) findViewById(R.id.play);
        if (iconImageView != null) {
            iconImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconImageView = (ImageView) findViewById(R.id.pause);
        if (iconImageView != null) {
            iconImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        iconImageView = (ImageView) findViewById(R.id.prev);
        if (iconImageView != null) {
            iconImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconImageView = (ImageView) findViewById(R.id.next);
        if (iconImageView != null) {
            iconImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconImageView != null) {
            iconImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iconImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconImageView != null) {
            iconImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * If storage permission is already granted, the sound is set at once and the pending request
     * is cleared. Otherwise an explanation dialog or the system prompt asks for it, and
     * onRequestPermissionsResult finishes the job using the stored track index.
     */
    private void requestStorageAndSetRingtone(int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is read here, not requestCode, because
                                        // this runs later from the dialog. It still equals
                                        // requestCode unless another request has overwritten it in
                                        // between.
                                        ActivityCompat.requestPermissions(Audio63171.this,
                                                new String[] {
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the request, then on OK opens the system write-settings screen for this package with
     * request code 50. onActivityResult picks it up from there; Cancel or back clears the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev452380.app468571"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before Android M the write-settings permission is granted at install time, so it is always
     * treated as available there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing with back calls the cancel listener instead.
     */
    private void showConfirmDialog(String text,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks run in this order: storage mounted, playlist present, valid item, not a live stream,
     * and for TYPE_RINGTONE a phone radio. Each failure shows its own toast; success sends the
     * item, playlist folder and type to SetRingtoneService.
     */
    private void setRingtone(int track, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(track)) {
                    audioItem = playlist.getItem(track);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        String typeString = getRingtoneTypeLabel(ringtoneType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeString),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean canSetRingtone = hasPhoneService();
                        if (!canSetRingtone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeString = getRingtoneTypeLabel(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeString),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * False only when the device reports PHONE_TYPE_NONE. If TelephonyManager is unavailable the
     * method answers true.
     */
    private boolean hasPhoneService() {
        boolean result = true;

        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            switch (tm.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    result = false;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Only the three RingtoneManager types used by this screen are valid; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelID;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelID);
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * compared later.
     */
    private void setTrackTitle(String value) {
        statusText = value;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(value);
        }
    }

    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * The local index moves first, so the row shows as current even without a service. Playback
     * starts only when the adapter has an item at that position and a service is known; the
     * service then gets this playlist with retries reset.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Dropping the cached view makes the next title update look it up again.
            titleView = null;
            // When not yet bound, binding with the play intent makes onServiceConnected refresh
            // the controls; when bound they are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Shows either play or pause, never both. Playing counts only while the service plays this
     * playlist, so a different playlist in the service leaves the play button showing.
     */
    private void setPlayPause(boolean playing) {
        final boolean isPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears the pending request right away, then posts the dialog work to the main thread, since
     * callers may run elsewhere. The progress dialog is removed before dialog 2 is filled and
     * shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata data) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @SuppressWarnings("deprecation")
                @Override
                public final void run() {
                    removeDialog(3);

                    String trackInfoTrackName;
                    String shoutcastText = "";
                    String nl = System.getProperty("line.separator");
                    // data is compared by reference with TrackMetadata.empty(), the value
                    // onPrepareDialog passes when it skips the fetch. Real metadata adds the song
                    // title after two line breaks and builds the status, listener, peak, max and
                    // bitrate lines.
                    if (data != null && data != TrackMetadata.empty()) {
                        trackInfoTrackName = item.title;
                        if (data.getSongTitle().length() > 0) {
                            trackInfoTrackName += nl + nl + data.getSongTitle();
                        }
                        shoutcastText = getString(
                                data.streamStatus != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline)
                                + nl
                                + getString(R.string.metadata_current_listeners,
                                        data.currentListeners,
                                        data.uniqueListeners)
                                + nl
                                + getString(R.string.metadata_peak_listeners,
                                        data.peakListeners)
                                + nl
                                + getString(R.string.metadata_max_listeners,
                                        data.maxListeners)
                                + nl
                                + getString(R.string.metadata_bitrate,
                                        data.bitrate);
                    } else {
                        trackInfoTrackName = item.title;
                    }
                    trackInfoTitle = trackInfoTrackName;
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are cleared here, so their sections are hidden in the
                    // dialog; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewLastBadUrl(item.uri);
                }
            });
        }
    }

    // Steps of the track-info callbacks Audio63171TrackInfoListener and ShowTrackInfoTask: end the
    // pending request, then reset the scroll offset so the new dialog opens at the top.
    void clearTrackInfoRequest() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Needs both the blinker and the time view. Visibility is restored because the blinker may
     * have stopped on an invisible step.
     */
    private void stopTitleBlinking() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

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
     * Named preferences file that holds the shuffle and repeat modes; it is separate from the
     * activity-private preferences used for the list position.
     */
    private SharedPreferences getPreferencesForApp() {
        return getSharedPreferences("com.mivorio.dev452380.app468571.AudioActivity", MODE_PRIVATE);
    }

    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * loadSavedRepeatMode returns null only when the preferences are unavailable, because a
     * missing key defaults to OFF. Example: with nothing stored the result is OFF even if the
     * playlist says ALL_TRACKS.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same as getRepeatMode: a missing key reads as SEQUENTIAL, so the playlist and service modes
     * are used only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = loadSavedShuffleMode();
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPreferencesForApp();
        if (prefs != null) {
            String repeatModeName = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPreferencesForApp();
        if (prefs != null) {
            String playlistModeName = prefs.getString(PLAYLIST_MODE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(playlistModeName);
        }
        return playlistMode;
    }

    /**
     * Reads the row index that saveListPosition stored, with 0 when none, from the
     * activity-private preferences.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, such as an empty list, and is stored as 0. The
            // playlist's player state and current index are saved beside it.
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Like expandPlaylist, hands the playlist over through the manager's static slot before the
     * SAVE intent is delivered.
     */
    private void savePlaylist() {
        Intent SaveIntent = new Intent("com.mivorio.dev452380.app468571.Audio63171.PlaylistManager.action.SAVE", null, this,
                Audio63171_PlaylistManager.class);
        SaveIntent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME", "Audio63171_playlist.json");
        Audio63171_PlaylistManager.setCurrentPlaylist(playlist);
        startService(SaveIntent);
    }

    // Carries the playback position and state over from the service's playlist to a freshly loaded one.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // A service playlist equal to the current local one is left as it is. Otherwise
                // the new playlist is synced only if it isSameAs the service's.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Uses the service's index when it still points at the playing item; otherwise
                    // it finds the playing item in the new list, first as an item, then by URI.
                    // Example: the service is at index 4 but its current item is now at 2 in the
                    // new list, so index 2 is set.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(position),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // From here on the service plays the new instance, and retryCount is reset to 0 just
            // as at every other place the service playlist is replaced.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Brings the cache service's records for every playlist item in line with the files on disk
     * and the playback state. doInBackground returns true when any record changed, and
     * onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio63171 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean result = false;
            final Playlist taskPlaylist = activity.playlist;
            final AudioService audioService = activity.audioService;
            if (taskPlaylist != null && activity.audioCacheService != null) {
                boolean onWifi = NetworkState.isMediaAvailable();
                boolean online = NetworkState.isConnected();
                if (audioService != null) {
                    boolean isPlaylistSame =
                            taskPlaylist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item, so no row counts as current.
                    AudioItem currentAudioItem = isPlaylistSame ?
                            audioService.getCurrentItem() :
                            AudioItem.empty();
                    final int itemCount = taskPlaylist.size();
                    for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = taskPlaylist.getItem(itemIndex);
                        if (item != null) {
                            String fileRef = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentAudioItem);
                            if (activity.audioCacheService.containsItem(fileRef)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(
                                        fileRef);
                                if (cacheItem.cached) {
                                    // fileFound is false whenever NetworkState.isMediaAvailable()
                                    // is false, so a cached flag is then cleared even if the file
                                    // exists.
                                    boolean fileFound = onWifi && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getItemPath(
                                            cacheItem.fileName)).exists();
                                    if (!fileFound) {
                                        activity.audioCacheService.setItemFlag(fileRef, false);
                                        result = true;
                                    }
                                } else
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileFound = onWifi && activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(activity.audioCacheService.getItemPath(
                                                cacheItem.fileName)).exists();
                                        if (fileFound) {
                                            activity.audioCacheService.setItemFlag(fileRef, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(fileRef,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                // Queued downloads are queued again while connected. A PLAYING or
                                // STREAMING record that is not the service's current track is set
                                // to STOPPED.
                                if (online && cacheItem.state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.PLAYING
                                        || cacheItem.state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylistSame || !isCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(
                                                fileRef,
                                                CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The service's current track takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and
                            // unchanged otherwise.
                            if (isPlaylistSame && isCurrentTrack) {
                                CacheItem.CacheState newState = null;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                if (newState != null) {
                                    activity.audioCacheService.setItemStatus(
                                            fileRef,
                                            newState);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback states are left
                    // untouched.
                    final int itemCount = taskPlaylist.size();
                    for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = taskPlaylist.getItem(itemIndex);
                        if (item != null) {
                            String fileRef = item.uri;
                            if (activity.audioCacheService.containsItem(fileRef)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(
                                        fileRef);
                                if (cacheItem.cached) {
                                    boolean fileFound = onWifi && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getItemPath(
                                            cacheItem.fileName)).exists();
                                    if (!fileFound) {
                                        activity.audioCacheService.setItemFlag(fileRef, false);
                                        result = true;
                                    }
                                } else
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileFound = onWifi && activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(activity.audioCacheService.getItemPath(
                                                cacheItem.fileName)).exists();
                                        if (fileFound) {
                                            activity.audioCacheService.setItemFlag(fileRef, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(fileRef,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    if (activity.audioCacheService != null) {
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object object) {
            // doInBackground always returns a Boolean, so the cast holds. A cancelled task leaves
            // the rows alone.
            Boolean result = (Boolean) object;
            if (!isCancelled()) {
                if (result) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev452380.app468571.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Updates the control bar from AudioService broadcasts. Every broadcast is ignored unless the
     * service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev452380.app468571.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState =
                        intent.getStringExtra("com.mivorio.dev452380.app468571.extra.STATE");
                intent.getIntExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for a null or
                // unknown value.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPause(true);
                        stopTitleBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped clears the title, unless it already shows no_track, and resets the
                    // time display.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPause(false);
                        stopTitleBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerControls();
                        setPlayPause(true);
                        stopTitleBlinking();
                        break;
                    case Paused:
                        setPlayPause(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change, so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else
                if ("com.mivorio.dev452380.app468571.broadcast.POSITION_CHANGED".equals(action)) {
                    // seekBar is null after onStop, and position updates are then dropped.
                    if (seekBar != null) {
                        int seekPosition =
                                intent.getIntExtra("com.mivorio.dev452380.app468571.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else
                    if ("com.mivorio.dev452380.app468571.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String nowPlayingText = intent
                                .getStringExtra("com.mivorio.dev452380.app468571.extra.NOW_PLAYING_TEXT");
                        // An empty text shows no_track. While the service is stopped and a real
                        // title is set, new text blanks the title instead of showing.
                        if (nowPlayingText != null && nowPlayingText.length() != 0) {
                            if (audioService != null
                                    && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                    && statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        } else {
                            nowPlayingText = getString(R.string.no_track);
                        }
                        setTrackTitle(nowPlayingText);
                    } else
                        if ("com.mivorio.dev452380.app468571.broadcast.ERROR".equals(action)) {
                            String errorMessage =
                                    intent.getStringExtra("com.mivorio.dev452380.app468571.extra.ERROR_MESSAGE");
                            if (errorMessage != null) {
                                setTrackTitle(errorMessage);
                            }
                        }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a missing file leads to expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updatePlaylist = "com.mivorio.dev452380.app468571.Audio63171.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            if (updatePlaylist) {
                // Whether the service should adopt the new list is decided before the swap, by
                // comparing the service's playlist with the old one.
                boolean setServicePlaylist =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                        || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the swap, since with no preferences they fall back to
                // the old playlist's modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                final Playlist newPlaylist = Audio63171_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is written back to the file right away.
                    savePlaylist();

                    if (setServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerControls();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else
                if ("com.mivorio.dev452380.app468571.Audio63171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // No usable file, so the playlist is rebuilt from the resource arrays.
                    expandPlaylist();
                } else
                    if ("com.mivorio.dev452380.app468571.Audio63171.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        // Same as the loaded case, without saving, since the expand request asked
                        // the manager to save after expanding. The spinner stops even when no
                        // playlist came back.
                        boolean updateService = audioService != null
                                && (audioService.getPlaylist() == null
                                        || audioService.getPlaylist().isSameAs(playlist));
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        Playlist expandedPlaylist = Audio63171_PlaylistManager.getCurrentPlaylist();
                        if (expandedPlaylist != null) {
                            playlist = expandedPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;

                            syncServicePlaylist(playlist);

                            refreshPlaylistView();
                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());

                            if (updateService) {
                                audioService.setPlaylist(playlist);
                                audioService.retryCount = 0;
                            }
                        }
                        stopRefreshAnimation();
                    } else
                        if (!"com.mivorio.dev452380.app468571.Audio63171.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                                && "com.mivorio.dev452380.app468571.Audio63171.PlaylistManager.broadcast.ERROR".equals(action)) {
                            String status = intent.getStringExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.STATUS");
                            if (status != null) {
                                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                                switch (playlistStatus) {
                                    case ERROR_EXPANDING:
                                        stopRefreshAnimation();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
        }
    }

    /**
     * With the menu item present the action view is expanded right away; otherwise the request is
     * kept in refreshAnimating for onCreateOptionsMenu and saved across recreation.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Moves the seek bar and time text, then posts itself again after 1000 ms while the service is
     * playing. The chain ends when playback stops, the service is gone or seekBar is null.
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Blinks the current time while playback is paused.
    private TitleBlinker titleBlinker = new TitleBlinker(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        // Each tick flips blinkVisible, so the current-time view alternates
                        // between visible and invisible.
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * The seek bar is looked up on every call. If the service plays this playlist the controls
     * show its track, times and play state; otherwise everything is reset to the idle, no-track
     * state.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is used only when none is set or it still shows
                    // no_track, so a title from a broadcast is not overwritten.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeString;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    int duration = audioService.getDuration();
                    timeString = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(timeString);
                    // Starts the one-second progress loop when playback is already running.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(
                                    SeekBar seekBar,
                                    int progress,
                                    boolean fromUser) {
                                // Only user drags seek, and only while the service plays this
                                // playlist. The time text follows the drag either way.
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(
                                            TimeFormatter.format(progress));
                                }
                            }
                        });

                setPlayPause(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPause(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as click and menu listener; later calls
     * only swap in the playlist. The saved scroll position is then restored.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView
                    .setAdapter(new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio63171));
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist == null || audioService == null) {
            return;
        }

        // An auto-play track starts when the service is stopped, or paused on another playlist.
        // Example: index 3 with the service paused on this playlist plays nothing, but the index
        // is still cleared.
        if (autoPlayTrackIndex >= 0) {
            boolean isPlaylistSame = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()
                    || audioService.isPaused() && !isPlaylistSame) {
                playTrackAt(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
        } else
            if (!pendingRefresh) {
                return;
            } else {
                boolean isPlaylistSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !isPlaylistSame) {
                    playTrackAt(0);
                }
            }

        pendingRefresh = false;
    }

}
