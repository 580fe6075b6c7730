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
import android.text.format.DateUtils;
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

import com.mivorio.dev452380.app468571.AudioService.PlaybackState;
import com.mivorio.dev452380.app468571.Playlist.RepeatMode;
import com.mivorio.dev452380.app468571.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio63185 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean sFirstRun = true;

    /**
     * A single helper shared by every instance; in this class it only answers isParentReachable.
     */
    private static MivorioActivity.ActivityHelper sThemeHelper = new MivorioActivity.ActivityHelper();

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Maximum age handed to loadPlaylist by onCreate and onRestart, 86,400,000 ms. onCreate passes
     * 0 instead when track info was being shown or fetched before recreation.
     */
    private static final long sOneDayMilliSecs = DateUtils.DAY_IN_MILLIS;

    /**
     * Bundle key for statusText, so the title line survives recreation without waiting for the
     * service.
     */
    private static final String TITLE_TEXT = "StatusText";
    /**
     * This key and REPEAT_MODE live in the getPrefs file and hold an enum constant's name.
     * readSavedShuffleMode and readSavedRepeatMode turn the name back with valueOf, which throws
     * on any other string.
     */
    private static final String SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * These three keys live in the activity's own getPreferences file, separate from the getPrefs
     * file. saveListPosition writes all three and restoreListPosition reads LIST_INDEX.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Ids passed to showDialog. onCreateDialog builds the dialog for each id and onPrepareDialog
     * fills it; removeDialog discards the progress one.
     */
    static final int DLG_TRACK_INFORMATION = 2;
    static final int DLG_GETTING_TRACK_INFORMATION = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult acts only on this code.
     */
    private static final int REQ_WRITE_SETTINGS = 50;

    /**
     * Volatile, so a value written on another thread is seen by isNewBadUrl on the UI thread. It
     * is saved under LAST_BAD_URL and restored in onCreate. A live stream whose URI equals it
     * skips the metadata fetch.
     */
    volatile String lastBadUrl;

    /**
     * Texts shown in the track info dialog. applyTrackInfo fills them, and onPrepareDialog shows
     * each section only when its text is non-empty. onSaveInstanceState and onCreate carry them
     * across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched; non-null means a fetch is pending. It is saved as a
     * Parcelable under GETTING_TRACK_INFORMATION, and onCreate treats its presence as restored
     * track info.
     */
    AudioItem trackInfoItem;

    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState captures it, a
     * posted scrollTo in onPrepareDialog reapplies it, and showTrackInfo sets it to 0 for a new
     * dialog.
     */
    int trackInfoScrollY;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether to overwrite it.
     */
    private String statusText;

    /**
     * Bundle keys for the instance state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String START_PROGRESS = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SHOWING_TRACK_INFORMATION = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFORMATION = "GettingTrackInfo";
    private static final String TRACK_INFORMATION_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFORMATION_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFORMATION_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFORMATION_YEAR = "TrackInfoYear";
    private static final String TRACK_INFORMATION_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFORMATION_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFORMATION_SCROLLY = "TrackInfoScrollY";
    private static final String LAST_BAD_URL = "LastBad7Html";

    /**
     * Context-menu group id for track info. In the track menu the group carries the action and the
     * item id carries the track position; groups 1 to 4 are written as literals for ringtone,
     * notification sound, alarm sound and share.
     */
    private static final int MNU_GROUP_TRACK_INFO = 6;

    /**
     * Cache and playback action groups handled in onContextItemSelected, each read together with
     * the track position from the item id.
     */
    private static final int MNU_GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int MNU_GROUP_CACHE_DOWNLOAD_ONLY = 12;
    private static final int MNU_GROUP_CACHE_CANCEL_ACTIVE_DOWNLOAD = 13;
    private static final int MNU_GROUP_PLAY_TRACK = 14;
    private static final int MNU_GROUP_CACHE_PLAY_TRACK = 15;
    private static final int MNU_GROUP_CACHE_PAUSE_TRACK = 16;
    private static final int MNU_GROUP_CACHE_STOP_TRACK = 17;
    private static final int MNU_GROUP_CACHE_RESET_TRACK = 18;
    private static final int MNU_GROUP_CACHE_DELETE_ITEM_AND_FILE = 19;

    /**
     * Track index from the AutoPlayTrack extra on a fresh launch, -1 when none. Once the service
     * is bound, refreshList or onServiceConnected plays it and resets it to -1, so it fires at
     * most once per launch.
     */
    private int autoPlayTrack = -1;

    /**
     * The list view and its layout manager; saveListPosition and restoreListPosition read and set
     * the scroll position through layoutManager.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown and handed to the service. It may be replaced by the service's own Playlist
     * object when both describe the same list, so the UI and the service then share one cursor and
     * order.
     */
    private Playlist playlist;

    /**
     * True when Playlist.isExpandable accepts the track arrays. Such a list goes through the
     * playlist manager, and this flag gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; set in onCreate and kept across recreation
     * in the bundle.
     */
    private boolean needRefreshAction;

    /**
     * One Toast reused by showToast, which replaces its text on each call instead of creating a
     * new one.
     */
    private Toast toast = null;

    /**
     * Tints for the controls, set by applyToolbarColor. primaryColor is used for buttons, texts
     * and active shuffle and repeat icons; secondaryColor for inactive ones.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Background colour for the controls bar, taken from onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * -1 until onCreate resolves it with AppNameResolver.resolve; the share paths pass it to
     * AppNameResolver.getAppName.
     */
    int themeColor = -1;

    /**
     * Display rotation recorded when the activity is created; it stays -1 if no display was
     * returned.
     */
    private int lastRotation = -1;

    // Cache service -- for cache status updates.
    private PendingLoader cacheLoader;
    /**
     * cacheBound is set by cacheConnection on connect, and cacheBindRequested when onStart asks
     * for the binding. onStop unbinds when either is true and clears both.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * The bound cache service, null until cacheConnection connects. While it is null, context-menu
     * cache actions start the service with an intent instead.
     */
    private AudioCacheService audioCacheService;
    /**
     * The reconciliation task started on each cache connection; onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    // Related to playback.
    private boolean serviceBound = false;
    /**
     * Set before bindService, so onStart does not bind twice while a connection is pending. onStop
     * unbinds when either this or serviceBound is true.
     */
    private boolean bindRequested = false;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * When true, refreshList and onServiceConnected start track 0 under the same conditions as an
     * auto-play track, then clear it.
     */
    private boolean refreshPending;

    /**
     * Views looked up lazily. onStop sets titleText and seekBar to null, and playTrack sets
     * titleText to null, so the next use looks the view up afresh.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView positionText;
    private TextView durationText;
    private TextView titleText;

    /**
     * Registered with localBroadcastManager in onStart, then unregistered and nulled in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The playback service, null until playerConnection connects and again after onDestroy; almost
     * every control path checks it first.
     */
    private AudioService audioService;

    /**
     * The refresh MenuItem whose action view is expanded while the playlist manager works; null
     * until onCreateOptionsMenu keeps the item.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made while refreshItem was null;
     * onCreateOptionsMenu honours it once the item exists. The flag is kept in the bundle.
     */
    private boolean startProgressWhenReady;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and a fixed theme name to the shared helper.
        return sThemeHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio63185_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onStart registers the receivers with this manager, so they only get broadcasts sent
        // inside this app's process through LocalBroadcastManager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio63185_activity_title);

        // Initialize playback controls.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // After inflating, a ViewStub removes itself from the layout, so it is found only on the
        // first inflation. An inflated id of -1 (View.NO_ID) lets the inflated root keep the id
        // given in its own layout.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            View v = viewStub.inflate();
            if (v == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up after the stub is inflated because they live in the inflated
        // controls layout.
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
        // All six control buttons share onClick, which tells them apart by view id. A button
        // missing from the layout is simply left without a listener.
        ImageButton imageButton;
        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Configure the playlist and adapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // With a fixed size, changes to the adapter do not make the RecyclerView re-measure
        // itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance; the value is reused by the share paths.
        if (themeColor == -1) {
            themeColor = AppNameResolver.resolve(this);
        }

        // True when track info was being shown or fetched before the restart.
        boolean restoredTrackInfo;

        // Load saved state if available.
        if (savedInstanceState != null) {
            // Restore the saved Shoutcast metadata state, if any.
            restoredTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFORMATION);
            // restoredTrackInfo starts as the saved dialog flag and also becomes true when a fetch
            // was pending, so either case counts as track info in progress.
            showingTrackInfo = restoredTrackInfo;
            lastBadUrl = savedInstanceState.getString(LAST_BAD_URL);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFORMATION);
            if (trackInfoItem != null) {
                restoredTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFORMATION_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFORMATION_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFORMATION_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFORMATION_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFORMATION_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFORMATION_DESCRIPTION);
            // The scroll key is only written while the dialog is showing, so 0 is used otherwise.
            trackInfoScrollY =
                savedInstanceState.getInt(TRACK_INFORMATION_SCROLLY, 0);

            // Restore status and playlist info.
            statusText = savedInstanceState.getString(TITLE_TEXT);
            // Only a saved non-null status is applied; otherwise the title is left for
            // updatePlaybackUi to set.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restore progress display.
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS);
            // These flags and startProgressWhenReady come back from the bundle so the menu is
            // rebuilt as it was.
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            restoredTrackInfo = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // Only a fresh launch reads AutoPlayTrack, so recreation after rotation does not start
            // the track a second time.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // When the manager is not already loading, the list either goes through the manager or is
        // built here from the resource arrays. For example, with no track info pending,
        // loadPlaylist gets sOneDayMilliSecs, 86,400,000 ms; with the dialog showing or a fetch
        // pending it gets 0.
        if (!Audio63185_PlaylistManager.isLoading(this)) {
            boolean haveLocalList =
                Playlist.isExpandable(this,
                        R.array.Audio63185_track_types,
                        R.array.Audio63185_track_files);
            playlistExpandable = haveLocalList;
            if (haveLocalList) {
                // An expandable list gets the refresh action; the list itself arrives later
                // through PlaylistManagerReceiver.
                needRefreshAction = true;
                // Use a zero max age if we're either getting track info or
                // returning from the background.
                loadPlaylist(!showingTrackInfo && !restoredTrackInfo ? sOneDayMilliSecs : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same name is used in expandPlaylist. Keep the two in step, since playlists are
                // matched against each other with isSameAs throughout this class.
                builder.name = "Audio63185/playlist_15";
                // The non-expandable path is synchronous: the playlist exists before refreshList
                // runs, so the adapter is filled at once.
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Audio63185_track_files,
                        R.array.Audio63185_track_titles,
                        R.array.Audio63185_track_descriptions,
                        R.array.Audio63185_track_types);
                trackBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                // The modes come from the saved preferences, so the built list starts with the
                // user's last shuffle and repeat choice.
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                // The class name serves as the list id, the same id expandPlaylist uses.
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // The manager is already loading, so no new request is sent; its broadcast will
            // deliver the list. Only a fresh launch recomputes the flags, because a recreated
            // instance already has them from the bundle.
            if (savedInstanceState == null) {
                boolean haveLocalList =
                    Playlist.isExpandable(this,
                            R.array.Audio63185_track_types,
                            R.array.Audio63185_track_files);
                playlistExpandable = haveLocalList;
                needRefreshAction = haveLocalList;
            }
            if (Audio63185_PlaylistManager.isExpanding(this)) {
                // If the menu does not exist yet, showRefreshAction only sets
                // startProgressWhenReady for onCreateOptionsMenu to act on.
                showRefreshAction();
            }
        }

        // Volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load content ad if needed.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor for the toolbar theme's text colour instead of a swatch.
        applyToolbarColor(-1);
    }

    /**
     * Chooses primaryColor from the swatch, or from the toolbar theme's text colour when the
     * swatch is -1, then derives secondaryColor from the theme and tints the controls. If the
     * swatch is -1 and no toolbar theme is set, primaryColor keeps its previous value. Shuffle and
     * repeat get secondaryColor here; updateShuffleIcon and updateRepeatIcon switch an active one
     * to primaryColor.
     */
    private void applyToolbarColor(int swatch) {
        if (swatch == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarThemeContext = ThemeUtils.createThemedContext(this, toolbarTheme);
                primaryColor = ThemeUtils.getTextColor(toolbarThemeContext);
            }
        } else {
            primaryColor = swatch;
        }
        // secondaryColor defaults to primaryColor and differs only when a toolbar theme exists.
        secondaryColor = primaryColor;
        // If our toolbar has a theme, derive the secondary tint from it.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarThemeContext = ThemeUtils.createThemedContext(this, toolbarTheme);
            secondaryColor = ThemeUtils.getSecondaryTextColor(toolbarThemeContext, primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps the icon's shape and replaces its colour with the tint.
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int swatch) {
        // A toolbarSwatch of -1 means none is available, so the controls keep their background;
        // text and icon colours are still applied from swatch.
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(swatch);
    }

    @Override
    public void onDelayedAdLoad() {
        // When the base class reports a delayed ad load, the content ad is loaded again into the
        // same layout.
        super.onDelayedAdLoad();
        // Load content ad if needed.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the managed dialogs. The track info dialog wraps a view inflated once and kept in
     * trackInfoView, so onPrepareDialog and onSaveInstanceState can reach its fields. Its OK
     * button and cancel both clear showingTrackInfo, so it is not reopened after recreation. The
     * other dialog is an indeterminate progress dialog shown during the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog pleaseWaitDialog;
        switch (id) {
            case DLG_TRACK_INFORMATION:
                trackInfoView =
                        LayoutInflater.from(this)
                                .inflate(R.layout.audio_track_info, null);
                final Dialog dialog =
                        new android.support.v7.app.AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(
                                            DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                            })
                            .create();
                return dialog;
            case DLG_GETTING_TRACK_INFORMATION:
                pleaseWaitDialog = new ProgressDialog(this);
                pleaseWaitDialog.setMessage(
                    getString(R.string.getting_track_info));
                pleaseWaitDialog.setIndeterminate(true);
                pleaseWaitDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the wait acts only when a task exists. The task is
                            // interrupted and the pending item cleared, so onSaveInstanceState
                            // will not save it.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // removeDialog discards the managed dialog rather than hiding it,
                                // so a later showDialog builds it fresh.
                                removeDialog(DLG_GETTING_TRACK_INFORMATION);
                            }
                        }
                    });
                return pleaseWaitDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The info dialog's content view, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The running fetch. onPrepareDialog sets it; showTrackInfo, resetTrackInfo, cancellation and
     * onDestroy clear it.
     */
    MetadataTask trackInfoTask;

    /**
     * True while the info dialog is open; saved in the bundle and checked by onPrepareDialog
     * before filling the view.
     */
    boolean showingTrackInfo;

    /**
     * True only for a non-null URL that differs from lastBadUrl. For example, with lastBadUrl
     * null, "a" gives true; with lastBadUrl "a", "a" gives false; a null URL gives false.
     */
    private boolean isNewBadUrl(final String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Turns an item and its fetched metadata into the dialog texts. With metadata, the title puts
     * the song title two line separators below the item title: "Radio", a blank line, then "Tune".
     * The status lists online state, current and unique listeners, peak, maximum and bitrate, one
     * per line. Artist, album and year are set empty, so onPrepareDialog hides those sections.
     */
    private void applyTrackInfo(AudioItem item, TrackMetadata metadata) {
        String title;
        String status;
        // == compares references, so only null or the object returned by TrackMetadata.empty()
        // take this branch. The dialog then shows the item title and no status section.
        if (metadata == null || metadata == TrackMetadata.empty()) {
            title = item.title;
            status = "";
        } else {
            // Adjust for platform line separator.
            final String lineSeparator =
                    System.getProperty("line.separator");
            // An empty song title leaves the item title alone.
            title =
                metadata.getSongTitle().length() > 0 ?
                    item.title +
                        lineSeparator +
                        lineSeparator +
                        metadata.getSongTitle() : item.title;
            // Format the current, peak, and max listener information.
            status =
                (metadata.streamStatus == 0 ?
                    getString(R.string.metadata_status_offline) :
                    getString(R.string.metadata_status_online))
                        + lineSeparator
                        + getString(
                            R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)
                        + lineSeparator
                        + getString(
                            R.string.metadata_peak_listeners,
                            metadata.peakListeners)
                        + lineSeparator
                        + getString(
                            R.string.metadata_max_listeners,
                            metadata.maxListeners)
                        + lineSeparator
                        + getString(
                            R.string.metadata_bitrate,
                            metadata.bitrate);
        }
        trackInfoTitle = title;
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending state at once and posts the dialog work to the handler, which was created
     * with the activity on the UI thread, so a task callback may call this. Inside the runnable
     * the progress dialog is removed before the info dialog is shown. showingTrackInfo is set
     * before showDialog because onPrepareDialog fills the view only when it is true.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DLG_GETTING_TRACK_INFORMATION);
                        applyTrackInfo(item, metadata);
                        // A new dialog opens at the top rather than at a scroll offset left over
                        // from an earlier one.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DLG_TRACK_INFORMATION);
                        isNewBadUrl(item.uri);
                    }
                });
        }
    }

    /**
     * Ends the pending track info request, as showTrackInfo does, for the callback classes.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * A new track info dialog opens at the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Refreshes the list with the specified playlist.
     */
    private void refreshList() {
        // Installs the adapter the first time and otherwise swaps in the current playlist, then
        // restores the scroll position. With the service bound, a pending auto-play track (or else
        // a pending refresh) is played when the service is stopped, or paused on a different list.
        // Without the service these requests stay set for onServiceConnected.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                            this, this, playlist, R.layout.audio_list_row_audio63185));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        boolean playNow = false;
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean usingThisList = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped || (paused && not this list).
                // For example, stopped gives true, paused on this list gives false, and playing
                // gives false. autoPlayTrack is reset below even when nothing is played.
                playNow =
                    audioService.isStopped() ||
                        audioService.isPaused() &&
                            !usingThisList;
                if (playNow) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean usingThisList = playlist.isSameAs(audioService.getPlaylist());
                playNow =
                    audioService.isStopped() ||
                        audioService.isPaused() &&
                            !usingThisList;
                if (playNow) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so refreshPending needs no reset.
                return;
            }
            refreshPending = false;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons by view id. Play hands the playlist to the service and starts it
     * at the current index, or at 0 without a playlist. Previous and next move the service when it
     * plays this list; otherwise they only move the local cursor and redraw. Shuffle toggles
     * between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        Intent intent;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // retryCount is reset whenever the activity hands a list to the service.
                audioService.retryCount = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // TRACK_INDEX and PLAYER_TYPE travel as intent extras, which startService delivers
                // to the service.
                intent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // isPlayingThisPlaylist being true also proves audioService is non-null here.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Only the local cursor moves; the adapter is redrawn so the new current track
                // shows.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Scrolls the list to the saved position.
     */
    private void restoreListPosition() {
        // Reads the activity's own preferences, where saveListPosition stored the first fully
        // visible row; 0 when nothing was saved.
        int position = 0;
        SharedPreferences savedState = getPreferences(MODE_PRIVATE);
        if (savedState != null) {
            position = savedState.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named file, so any code that opens the same name shares these modes, unlike the
        // getPreferences file.
        return getSharedPreferences("com.mivorio.dev452380.app468571.AudioActivity", MODE_PRIVATE);
    }

    private RepeatMode getRepeatMode() {
        // readSavedRepeatMode supplies OFF when nothing was saved, so the playlist and service
        // fallbacks are reached only when it returns null.
        RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private RepeatMode readSavedRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences savedState = getPrefs();
        if (savedState != null) {
            repeatMode =
                RepeatMode.valueOf(
                    savedState.getString(
                        REPEAT_MODE,
                            RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and the local list, updates the icon, and persists the name
     * with commit, which writes synchronously. The options menu passes null, so it shows no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences savedState = getPrefs();
        if (savedState != null) {
            SharedPreferences.Editor editor = savedState.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Picks the icon and tint for each mode: OFF shows the plain icon in secondaryColor, ONE_TRACK
     * the single-track icon in primaryColor, and ALL_TRACKS the plain icon in primaryColor. The
     * final setColorFilter applies the chosen colour.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatModeIndicator =
            (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatModeIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatModeIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatModeIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatModeIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatModeIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private ShuffleMode getShuffleMode() {
        // As with repeat, the saved value defaults to SEQUENTIAL, so the fallbacks apply only when
        // no preferences are returned.
        ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private ShuffleMode readSavedShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences savedState = getPrefs();
        if (savedState != null) {
            shuffleMode =
                ShuffleMode.valueOf(
                    savedState.getString(
                        SHUFFLE_MODE,
                            ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Local shuffling happens first, so hasSameOrder below compares against the new order.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMsg) {
        // Turning shuffle off only changes the mode; neither list is put back in order here.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            // The service's list is reshuffled when there is no local list or its order differs
            // from the local one. If both are the same list, the UI then adopts the service's
            // object, so both share that order and cursor.
            if (shuffleMode == ShuffleMode.SHUFFLE &&
                    (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
                if (playlist != null && playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences savedState = getPrefs();
        if (savedState != null) {
            SharedPreferences.Editor editor = savedState.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable the button has and only tints it primaryColor; SEQUENTIAL
     * sets the shuffle drawable and tints it secondaryColor.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleModeIndicator =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeIndicator == null) {
            return;
        }
        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleModeIndicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;
            case SHUFFLE:
                color = primaryColor;
                break;
            default:
                shuffleModeIndicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleModeIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleModeIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Saves the list position to the object's internal data, overwriting
     * any previous state.
     */
    private void saveListPosition() {
        // findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when no row
        // is fully visible, as on an empty list; 0 is stored then.
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1) {
                i = 0;
            }
            SharedPreferences savedState = getPreferences(MODE_PRIVATE);
            if (savedState != null) {
                SharedPreferences.Editor editor = savedState.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, i);
                    // The playback state name and the current index are stored with the position
                    // only when a playlist exists.
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE,
                                playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, which matters because onPause calls this.
                    editor.commit();
                }
            }
        }
    }

    /*
     * Handlers
     */
    private final Handler handler = new Handler();

    /**
     * Receives the broadcasts sent by SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev452380.app468571.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Cancels any running track info task.
     */
    @Override
    public void onDestroy() {
        // Cancels the fetch with interruption and drops the pending item and the service
        // reference, so later calls see no service. The blinker is stopped so it no longer toggles
        // the view.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * The connection to the AudioService so we can synchronize activity
     * UI with media playback events.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder, refreshes the controls, and blinks the time if this
        // list is paused. It then reconciles playlists: a service holding the same non-empty list
        // wins and the UI adopts its object; a service with no list or an empty one is given ours;
        // a service playing another list is left alone. Pending auto-play or refresh requests run
        // last.
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // The binder is cast to ServiceBinder<AudioService>; the steps below check
            // audioService for null.
            audioService = ((ServiceBinder<AudioService>) service).serviceRef.get();
            serviceBound = true;

            // Update the current state.
            updatePlaybackUi();
            // If paused, blink the position text.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() ==
                            PlaybackState.Paused) {
                startTitleBlink();
            }
            // Sync the audio service playlist with the UI playlist.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // Refresh UI playlist with data from the service.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.retryCount = 0;
                        // Auto-resume is turned off when the activity takes over the list: here,
                        // in playTrack, and in the pause, stop and reset actions.
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // Service has no playlist; hand it ours.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // These requests waited for the service, since refreshList could not run them
                // while audioService was null.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its reference, and onStop still unbinds
            // because bindRequested stays set.
            serviceBound = false;
        }
    };

    /**
     * The connection to the audio cache service if we need to do file
     * system caching.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On connect the service switches to the shared cache file and merges in the
            // activity-specific one. A CacheSyncTask then reconciles cache states with the files
            // on disk. owner is set before execute because doInBackground reads it without a
            // check.
            audioCacheService =
                ((ServiceBinder<AudioCacheService>) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio63185_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio63185.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Asks the playlist manager to load its JSON file, passing maxAge as the age limit. The answer
     * comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent =
            new Intent(
                "com.mivorio.dev452380.app468571.Audio63185.PlaylistManager.action.LOAD",
                    null,
                    this,
                    Audio63185_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME",
            "Audio63185_playlist.json");
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge);
        startService(intent);
    }

    /**
     * Receives the broadcasts sent by the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the manager's answers. LOADED and EXPANDED both install the manager's current
         * list with the saved modes, sync it with the service and redraw. LOADED also saves the
         * list back to file and refreshes the controls, while EXPANDED hides the refresh progress.
         * NOT_LOADED falls back to expanding from resources, and an ERROR with ERROR_EXPANDING
         * hides the progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev452380.app468571.Audio63185.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares against the old list. No
                // service gives false, a service with no list gives true, and otherwise isSameAs
                // decides. A true value therefore implies audioService is non-null where it is
                // used below.
                boolean serviceIsPlayingThisList = audioService != null ?
                    audioService.getPlaylist() != null ?
                        audioService.getPlaylist().isSameAs(playlist) : true : false;
                // The current modes are read first and forced onto the loaded list, so a saved
                // file cannot change the user's shuffle or repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                    Audio63185_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // The loaded list is written back to file here; the expand request already
                    // asks the manager to save.
                    savePlaylistToFile();
                    if (serviceIsPlayingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() ==
                                    PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.mivorio.dev452380.app468571.Audio63185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file exists, so the list is built from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev452380.app468571.Audio63185.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceIsPlayingThisList = audioService != null ?
                    audioService.getPlaylist() != null ?
                        audioService.getPlaylist().isSameAs(playlist) : true : false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                        Audio63185_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (serviceIsPlayingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev452380.app468571.Audio63185.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Saved to device -- do nothing.
            } else if ("com.mivorio.dev452380.app468571.Audio63185.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException when the status is not a
                    // PlaylistStatus constant name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Moves the service onto the given list while keeping its place. If the service's list equals
     * the playlist field, only the playback state is copied. If the service holds a different
     * list, nothing is handed over. If it holds the same list with other contents, the current
     * track is first located in the new list. A service with no list just receives the new one.
     */
    private void syncPlaylist(Playlist playlist) {
        if (audioService == null || playlist == null) {
            return;
        }
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            // This compares with the field, not the parameter; both callers pass the field itself.
            if (!serviceList.isEqualTo(this.playlist)) {
                if (!serviceList.isSameAs(playlist)) {
                    return;
                }
                // We have the same list but it's not our active list.  We may
                // need to sync the active track.
                int aux = serviceList.getCurrentIndex();
                // The service's own index is kept while it still points at the current item;
                // otherwise the current item is looked up in the new list, by item and then by
                // URI. For example, index 3 still matching gives 3, and index -1 with the item
                // found at 5 gives 5. isValidIndex decides whether the result is applied.
                if (aux == -1 ||
                        !AudioItem.areSame(
                            serviceList.getItem(aux),
                                audioService.getCurrentItem())) {
                    AudioItem currentMediaItem =
                        audioService.getCurrentItem();
                    if (currentMediaItem != null) {
                        aux = playlist.indexOf(currentMediaItem);
                        if (aux == -1) {
                            aux = playlist.indexOfUri(currentMediaItem.uri);
                        }
                    } else {
                        aux = -1;
                    }
                }
                if (playlist.isValidIndex(aux)) {
                    playlist.setCurrentIndex(aux);
                }
            }
            // The UI list takes the service's playback state whenever the service has a list.
            playlist.playerState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
    }

    /**
     * Seeds the manager's current playlist with an empty list carrying the name, type, modes and
     * id. It then asks the manager to fill that list from the four resource arrays and save it to
     * the JSON file. The intent uses the application context, and the refresh progress shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent =
            new Intent(
                "com.mivorio.dev452380.app468571.Audio63185.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio63185_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio63185/playlist_15";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio63185_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio63185_track_files);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio63185_track_titles);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio63185_track_descriptions);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio63185_track_types);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME",
            "Audio63185_playlist.json");
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Receives the broadcasts sent by AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Returns the listening_to string built around the item text. For example, title "Song",
     * artist "A" and year "1999" give "Song (A, 1999)". A remote track adds a space and its URI.
     * With neither title nor URI, or a null item, the result is empty.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        // Parentheses appear only when an artist, album or year is present, and the parts are
        // joined with ", ". For example, title "Song" with album "B" only gives "Song (B)"; with
        // artist "A", album "B" and year "1999" it gives "Song (A, B, 1999)".
        String title = "";
        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    String metadataPrefix = title + " (";
                    if (haveArtist) {
                        metadataPrefix += artist;
                        if (haveAlbum) {
                            metadataPrefix += ", " + album;
                        }
                        if (haveYear) {
                            metadataPrefix += ", " + year;
                        }
                    } else if (haveAlbum) {
                        metadataPrefix += album;
                        if (haveYear) {
                            metadataPrefix += ", " + year;
                        }
                    } else if (haveYear) {
                        metadataPrefix += year;
                    }
                    title = metadataPrefix + ")";
                }
                // A remote item has its URI appended after a space, so a shared message carries
                // the stream address.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else {
                // Without a title the URI itself is the text, and it is not appended a second
                // time.
                title = audioItem.uri;
                if (title == null || title.length() <= 0) {
                    title = "";
                }
            }
        }
        // The text is wrapped in the listening_to format string only when non-empty.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /*
     * Receives broadcasts from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to playback broadcasts only while the service plays this list; that check also
         * drops everything while no service is bound. STATE_CHANGED updates buttons, title,
         * progress and blinking and redraws the list. POSITION_CHANGED moves the seek bar,
         * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Ignore broadcasts from the audio service if it's playing
            // something other than from this playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev452380.app468571.broadcast.STATE_CHANGED".equals(action)) {
                String stateText =
                    intent.getStringExtra(
                        "com.mivorio.dev452380.app468571.extra.STATE");
                intent.getIntExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or is not a PlaybackState name.
                PlaybackState playbackState = PlaybackState.valueOf(stateText);
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing counts as playing, so the pause button shows while the track
                        // loads.
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        // A stopped player clears the title unless it already shows no_track.
                        if (statusText != null &&
                                !statusText.equals(
                                        getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after each state change so its rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev452380.app468571.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                        "com.mivorio.dev452380.app468571.extra.SEEK_POSITION", 0);
                    // The seek position is in the same unit as the duration given to setMax in
                    // updatePlaybackUi.
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev452380.app468571.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTextExtra = intent.getStringExtra(
                        "com.mivorio.dev452380.app468571.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. When the player is stopped and the title is not
                // no_track, the title is blanked instead, matching the Stopped case above.
                if (newTextExtra == null || newTextExtra.length() == 0) {
                    newTextExtra = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    newTextExtra = "";
                }
                setTrackTitle(newTextExtra);
            } else if (!"com.mivorio.dev452380.app468571.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev452380.app468571.broadcast.ERROR".equals(action)) {
                String messageText = intent.getStringExtra(
                    "com.mivorio.dev452380.app468571.extra.ERROR_MESSAGE");
                if (messageText != null) {
                    setTrackTitle(messageText);
                }
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so the text survives into the bundle and
     * later comparisons.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    /**
     * Both time setters look their view up on first use and do nothing when the layout lacks it.
     */
    private void setTotalTime(String time) {
        if (durationText == null) {
            durationText = (TextView) findViewById(R.id.time_total);
        }
        if (durationText != null) {
            durationText.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (positionText == null) {
            positionText = (TextView) findViewById(R.id.time_current);
        }
        if (positionText != null) {
            positionText.setText(time);
        }
    }

    /**
     * Checks run in order: external storage must be mounted, a playlist and a valid item must
     * exist, live streams are refused, and a ringtone is refused on devices with no phone type.
     * Each failure shows a toast. On success, SetRingtoneService is started with the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(
                R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * These flags gate both the entries built in onCreateTrackContextMenu and their handling in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Code 1, 2 or 3 (ringtone, notification or alarm) and the track it applies to, kept across
     * the asynchronous permission dialog and the write-settings screen; -1 means nothing is
     * pending.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Builds the long-press menu with the track position as every item's id and the action as its
     * group id, which onContextItemSelected decodes. An invalid position adds nothing. A null item
     * gets a generic header and no track info entry.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MNU_GROUP_TRACK_INFO,
                        position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone selection unavailable on non-phone devices.
        if (ringtoneMenuEnabled && isPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Devices reporting PHONE_TYPE_NONE count as non-phones; a missing TelephonyManager counts as
     * a phone.
     */
    private boolean isPhone() {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the local cursor first, so the tapped row becomes current even without a service. With
     * an adapter item and a service, the list goes to the service and a play intent carries the
     * index. titleText is cleared so the next title update looks it up again. An unbound activity
     * binds with the same intent; a bound one refreshes its controls at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter =
            (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            AudioItem item = (AudioItem) adapter.getItem(position);
            if (item != null && audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", position);
                startService(intent);
                titleText = null;
                // If we aren't bound to the service, bind and this will get
                // the values;  otherwise, just set then ourselves.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes; any repeat mode other than
        // ONE_TRACK and ALL_TRACKS checks the off entry.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu menu2 = menuItem.getSubMenu();
            if (menu2 != null) {
                menuItem = menu2.findItem(
                    getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu menu2 = menuItem.getSubMenu();
            if (menu2 != null) {
                int repeatModeId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = menu2.findItem(repeatModeId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean shareActionEnabled = true;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // Share is either pinned as an action with its own icon or removed. The refresh item is
        // kept only when needRefreshAction is set, and progress requested earlier is shown now
        // that refreshItem exists.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Shows exactly one of play and pause, and a playing service counts only when it plays
        // this list. For example, isPlaying true with the service on another list shows the play
        // button.
        isPlaying = isPlaying && isPlayingThisPlaylist();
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shuffle and repeat cases fall through: each sets its mode only if none is set yet,
        // and the last case applies it. For example, repeat_mode_single sets ONE_TRACK, skips
        // ALL_TRACKS because repeatMode is already set, then calls setRepeatMode. Without a
        // playlist no repeat mode is set, and processed stays false.
        boolean processed = false;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            case R.id.shuffle_mode_on:
                if (shuffleMode == null) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (repeatMode == null) {
                    if (playlist != null) {
                        repeatMode = Playlist.RepeatMode.OFF;
                    }
                }
            case R.id.repeat_mode_single:
                if (repeatMode == null) {
                    if (playlist != null) {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    }
                }
            case R.id.repeat_mode_all:
                if (repeatMode == null) {
                    if (playlist != null) {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    }
                }
                if (repeatMode != null) {
                    processed = true;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.goto_current_track:
                processed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                processed = true;
                // The list position is saved before the list is rebuilt.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                processed = true;
                String nowPlaying = "";
                // With a loaded track, the text comes from the service, plus the URI for a remote
                // item. Otherwise it comes from the list's current item, and failing both, from
                // the app name.
                if (audioService != null && audioService.isTrackLoaded()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying =
                            getString(R.string.listening_to, title);
                    }
                    AudioItem mediaItem = audioService.getCurrentItem();
                    if (mediaItem != null && mediaItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += mediaItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying =
                        getNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(
                        R.string.listening_to, AppNameResolver.getAppName(this, themeColor));
                }

                // ACTION_SEND with plain text lets the user pick any app that accepts shared text.
                final Intent takeAction = new Intent(Intent.ACTION_SEND);
                takeAction.setType("text/plain");
                takeAction.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(takeAction);
                break;
            case R.id.stop:
                processed = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                break;
        }
        return processed ? processed : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int position = item.getItemId();
        // In the track context menu, the item id holds the track position and the group id holds
        // the action, as built by onCreateTrackContextMenu. An id of -1 is not a track item.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        Intent serviceCommand;

        switch (item.getGroupId()) {
            // Groups 1 to 3 first need write-settings access on API 23 (Build.VERSION_CODES.M) and
            // later, then storage permission inside setSoundWithPermission.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent takeAction = null;
                    if (playlist != null) {
                        AudioItem item4 =
                                playlist.getItem(position);
                        if (item4 != null) {
                            String nowPlaying = getNowPlayingText(item4);
                            if (nowPlaying.length() == 0) {
                                nowPlaying =
                                    getString(
                                        R.string.listening_to,
                                            AppNameResolver.getAppName(this, themeColor));
                            }
                            takeAction =
                                new Intent(Intent.ACTION_SEND);
                            takeAction.setType("text/plain");
                            takeAction.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (takeAction != null) {
                        startActivity(takeAction);
                    }
                }
                break;
            case MNU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item2 =
                        playlist.getItem(position);
                    if (item2 != null) {
                        // The fetch itself starts in onPrepareDialog for the progress dialog,
                        // which reads trackInfoItem.
                        trackInfoItem = item2;
                        showDialog(DLG_GETTING_TRACK_INFORMATION);
                    }
                }
                break;
            case MNU_GROUP_CACHE_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item2 =
                            playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable()) {
                        if (item2.trackType.isLiveStream()) {
                            break;
                        }
                        // Each PendingIntent gets its own request code from RequestCodes.next.
                        // PendingIntent.getService returns an existing PendingIntent when the
                        // request code and the intent match apart from extras, which would drop
                        // this track's index and title.
                        int actionCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        final String title = item2.title;
                        // This intent starts AudioService with the play action for the chosen
                        // track. It carries the playlist id, the manager's action prefix, the
                        // title when non-empty, and a second PendingIntent that reloads the
                        // playlist file. It is handed to the cache service as the autoplay intent.
                        Intent resultIntent =
                            new Intent("com.mivorio.dev452380.app468571.audio.action.PLAY",
                                null, this, AudioService.class);
                        resultIntent.putExtra("com.mivorio.dev452380.app468571.extra.TRACK_INDEX", position);
                        resultIntent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            resultIntent.putExtra(
                                "com.mivorio.dev452380.app468571.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        resultIntent.putExtra(
                            "com.mivorio.dev452380.app468571.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio63185_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            resultIntent.putExtra("com.mivorio.dev452380.app468571.extra.TITLE", title);
                        }
                        Intent loadIntent =
                            Audio63185_PlaylistManager.createLoadIntent(this,
                                "Audio63185_playlist.json");
                        resultIntent.putExtra(
                            "com.mivorio.dev452380.app468571.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                    RequestCodes.next(), loadIntent, 0));
                        PendingIntent resultPendingIntent =
                            PendingIntent.getService(this,
                                actionCode, resultIntent, 0);
                        if (resultPendingIntent == null) {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }
                        // A bound cache service is called directly; otherwise the same request
                        // goes as a DOWNLOAD intent with AUTOPLAY true.
                        if (audioCacheService != null) {
                            audioCacheService.download(
                                item2.uri,
                                    false,
                                    true,
                                    resultPendingIntent);
                        } else {
                            serviceCommand =
                                new Intent("com.mivorio.dev452380.app468571.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceCommand.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI",
                                item2.uri);
                            serviceCommand.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY", true);
                            serviceCommand.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY_INTENT",
                                resultPendingIntent);
                            startService(serviceCommand);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case MNU_GROUP_CACHE_DOWNLOAD_ONLY:
                if (playlist != null) {
                    AudioItem item2 =
                            playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable()) {
                        if (item2.trackType.isLiveStream()) {
                            break;
                        }
                        // Without a bound cache service the download is requested by intent with
                        // AUTOPLAY false; otherwise it is queued directly.
                        if (audioCacheService == null) {
                            serviceCommand =
                                    new Intent("com.mivorio.dev452380.app468571.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            serviceCommand.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI", item2.uri);
                            serviceCommand.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY", false);
                            startService(serviceCommand);
                        } else {
                            audioCacheService.queueDownload(item2.uri);
                        }
                    }
                }
                break;
            case MNU_GROUP_CACHE_CANCEL_ACTIVE_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 =
                            playlist.getItem(position);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            case MNU_GROUP_PLAY_TRACK:
            case MNU_GROUP_CACHE_PLAY_TRACK:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case MNU_GROUP_CACHE_PAUSE_TRACK:
                // Pause and stop act only when the position is the service's current track on this
                // list.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    serviceCommand =
                        new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(serviceCommand);
                }
                break;
            case MNU_GROUP_CACHE_STOP_TRACK:
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    serviceCommand =
                        new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceCommand);
                }
                break;
            case MNU_GROUP_CACHE_RESET_TRACK:
                // Seeks to 0 when the track is current, and sets its cache value to 0 when the
                // cache service is bound. The list is redrawn only if one of these happened.
                if (audioService != null && playlist != null) {
                    boolean reloadPlaylist = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(
                                playlist.getUri(position),
                                    0);
                        }
                        reloadPlaylist = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemValue(
                            playlist.getUri(position),
                                0);
                        reloadPlaylist = true;
                    }
                    if (reloadPlaylist) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MNU_GROUP_CACHE_DELETE_ITEM_AND_FILE:
                if (playlist == null) {
                    break;
                }

                AudioItem item3 =
                    playlist.getItem(position);
                if (item3 == null) {
                    break;
                }

                // Without a bound cache service the delete is requested by a DELETE intent.
                if (audioCacheService == null) {
                    serviceCommand =
                        new Intent(
                            "com.mivorio.dev452380.app468571.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    serviceCommand.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI",
                        item3.uri);
                    startService(serviceCommand);
                    break;
                }

                audioCacheService.deleteItem(item3.uri);
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, including those whose checks did nothing.
        return true;
    }

    private boolean configRetained;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the framework retains state for a configuration change; onPause clears it
        // again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Stops the blinker and forces the time text visible, so it is not left hidden mid-blink;
     * nothing happens until both exist.
     */
    private void resetTitleBlink() {
        if (titleBlinker != null && positionText != null) {
            titleBlinker.stop();
            positionText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Phase of the blink. Each tick shows or hides positionText, which holds the elapsed time,
     * then flips this flag.
     */
    private boolean titleBlinkVisible = false;

    /**
     * The blinker runs this runnable repeatedly; startTitleBlink starts it and resetTitleBlink
     * stops it.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            if (positionText == null) {
                return;
            }
            positionText.setVisibility(
                titleBlinkVisible ?
                    View.VISIBLE :
                    View.INVISIBLE);
            titleBlinkVisible = !titleBlinkVisible;
        }
    });

    /**
     * Polls the service's position and reposts itself every 1000 ms while the service is playing,
     * so the chain ends once playback stops. A position of -1 shows "0:00", and the seek bar
     * clamps the negative progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int seekPosition = audioService.getCurrentPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.format(seekPosition));
            } else {
                seekBar.setProgress(seekPosition);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Stores the pending request first, because a permission dialog answers asynchronously.
     * Without storage permission it shows a rationale or requests the permission directly, reusing
     * 1, 2 or 3 as the request code so onRequestPermissionsResult knows which sound to set. With
     * permission, the code maps to a RingtoneManager type and the pending state is cleared.
     */
    private void setSoundWithPermission(final int requestCode, final int trackIndex) {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingPermissionCode is read when the button is pressed, so
                                    // it still holds the code stored above.
                                    ActivityCompat.requestPermissions(Audio63185.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Sets the sound for the pending track when the first result is a grant; an empty
     * grantResults, from a cancelled request, sets nothing. The pending state is cleared for every
     * code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The same listener serves OK and Cancel; its which argument tells them apart.
     */
    private void showConfirmDialog(String message,
                                   android.content.DialogInterface.OnClickListener l,
                                   android.content.DialogInterface.OnCancelListener c) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, l)
                .setNegativeButton(android.R.string.cancel, l)
                .setOnCancelListener(c)
                .create().show();
    }

    /**
     * Before API 23 (Build.VERSION_CODES.M), writing system settings needs no runtime grant, so it
     * counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the pending request, then offers to open the system write-settings page for this
     * package; onActivityResult resumes with REQ_WRITE_SETTINGS. Declining or cancelling clears
     * the pending state.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev452380.app468571"));
                                startActivityForResult(intent, REQ_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not used; canWrite is checked again instead. A grant goes back
        // through setSoundWithPermission, so the storage permission is still checked.
        if (requestCode == REQ_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    private static boolean isExternalStorageMounted() {
        // MEDIA_MOUNTED means mounted with read and write access; a read-only mount fails this
        // test.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Refreshes the playback controls and disables the seek bar when the
     * audio player for this playlist is not running.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up on every call. If the service is not on this list, the
        // controls reset to zero with the no_track title. Otherwise the bar's maximum is the
        // duration, the title is replaced only when unset or no_track so other text survives, and
        // a duration of -1 shows "0:00".
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.isTrackLoaded()) {
            seekBar.setMax(audioService.getDuration());
            if (titleText == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            String timeText = "0:00";
            int seekPosition = audioService.getCurrentPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                timeText = TimeFormatter.format(seekPosition);
            } else {
                seekBar.setProgress(0);
            }
            setCurrentTime(timeText);
            seekPosition = audioService.getDuration();
            timeText = seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00";
            setTotalTime(timeText);
            if (audioService.isPlaying()) {
                // Progress polling starts only while playing; progressUpdater then keeps reposting
                // itself.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // A new listener is set on each call. Only user drags seek, and only while the service is
        // on this list; the time text follows the drag whenever a service is bound.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                /* Unused */
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                if (audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                /* Unused */
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private boolean isPlayingThisPlaylist() {
        // The list counts as playing only when the service's list passes isSameAs with it; a null
        // playlist or service gives false.
        return audioService != null &&
                    playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist());
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // Event name for this activity type.
    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Posts a toast to the user.
     */
    private void showToast(String msg) {
        // A null or empty message shows nothing.
        if (msg == null || msg.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void showRefreshAction() {
        // When the refresh item exists, its action view is expanded as a progress indicator;
        // otherwise the request is remembered for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Binds the audio service and registers the broadcast receivers.
     */
    @Override
    public void onStart() {
        // The player is bound only when it is neither bound nor requested, while the cache service
        // binding is requested on each start. Each receiver is registered only while its field is
        // null; onStop unregisters and nulls it. updatePlaybackUi then shows the no-track state
        // until the service connects.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent =
                    new Intent("com.mivorio.dev452380.app468571.audio.action.START",
                            null, this, AudioService.class);
            // The same PLAYER_TYPE 0 that the play button sends.
            intent.putExtra("com.mivorio.dev452380.app468571.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        cacheBindRequested = true;
        bindService(new Intent("com.mivorio.dev452380.app468571.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev452380.app468571.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev452380.app468571.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev452380.app468571.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev452380.app468571.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev452380.app468571.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev452380.app468571.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev452380.app468571.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev452380.app468571.Audio63185.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev452380.app468571.Audio63185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev452380.app468571.Audio63185.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev452380.app468571.Audio63185.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev452380.app468571.Audio63185.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    @Override
    public void onStop() {
        // Saves an expandable list unless the manager is already saving, cancels the cache task,
        // unbinds both services, unregisters every receiver and drops cached views, so onStart can
        // set all of it up again.
        super.onStop();
        if (playlistExpandable && !Audio63185_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleText = null;
        seekBar = null;
        hideRefreshAction();
    }

    private void savePlaylistToFile() {
        // The manager reads the list from its static current playlist, set just before the service
        // is started, not from the intent.
        Intent intent =
                new Intent(
                        "com.mivorio.dev452380.app468571.Audio63185.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio63185_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app468571.PlaylistManager.extra.FILENAME",
                "Audio63185_playlist.json");
        Audio63185_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /*
     * Activity lifecycle.
     */
    @Override
    protected void onRestart() {
        // For an expandable list, a status of EXPANDED expands again and SAVED loads the file with
        // a one-day age limit; other statuses change nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio63185_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(sOneDayMilliSecs);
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

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on each pause, so restoreListPosition finds it after any
        // restart.
        saveListPosition();
        configRetained = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll offset is saved only while the info dialog is showing and its scroll view is
        // found; onCreate defaults it to 0.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFORMATION, trackInfoItem);
        }
        outState.putString(LAST_BAD_URL, lastBadUrl);
        outState.putBoolean(SHOWING_TRACK_INFORMATION, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFORMATION_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFORMATION_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFORMATION_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFORMATION_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFORMATION_YEAR, trackInfoYear);
        outState.putString(TRACK_INFORMATION_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFORMATION_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(TITLE_TEXT, statusText);
    }

    /**
     * Fills the track info dialog, or starts fetching the track info
     * shown by it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, the title falls back to track_has_no_title, and each other section
        // shows its heading, divider and text only when its text is non-empty. For the progress
        // dialog, the fetch that matches the item starts. That is a failure runnable when there is
        // no item, stream metadata for live streams, an AssetInfoTask for assets and a
        // StreamInfoTask otherwise.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DLG_TRACK_INFORMATION:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                        trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll is reapplied only when a description is shown.
                            // scrollTo is posted so it runs after the view is laid out.
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView finalScrollView = scrollView;
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        finalScrollView.scrollTo(0, trackInfoScrollY);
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DLG_GETTING_TRACK_INFORMATION:
                // A null item, as after the wait was cancelled, posts the failure runnable instead
                // of fetching.
                final AudioItem queuedTrackInfoItem = trackInfoItem;
                if (queuedTrackInfoItem == null) {
                    if (handler != null) {
                        handler.post(new Audio63185TrackInfoFailedRunnable(this));
                    }
                    return;
                }

                // Live streams get Shoutcast metadata. A URI equal to lastBadUrl, or a null URI,
                // skips the fetch and shows the item with empty metadata.
                if (queuedTrackInfoItem.trackType.isLiveStream()) {
                    // The Shoutcast metadata request is skipped for a URL
                    // that last had no usable status page.
                    if (isNewBadUrl(queuedTrackInfoItem.uri)) {
                        // trackInfoItem is set again so onSaveInstanceState keeps it while the
                        // task runs.
                        trackInfoItem = queuedTrackInfoItem;
                        MetadataFetchTask.LoadCallback callback = new Audio63185TrackLoadCallback(this, queuedTrackInfoItem);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(queuedTrackInfoItem.uri);
                        return;
                    }
                    showTrackInfo(queuedTrackInfoItem, TrackMetadata.empty());
                    return;
                }

                trackInfoItem = queuedTrackInfoItem;
                TrackInfoCallback streamCallback = new Audio63185TrackInfoCallback(this, queuedTrackInfoItem);
                if (queuedTrackInfoItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(streamCallback);
                    trackInfoTask = assetInfoTask;
                    try {
                        String fileName =
                                queuedTrackInfoItem.uri;
                        String folderName =
                                playlist != null ? playlist.folder : null;
                        // The asset path joins the playlist folder and the URI. For example,
                        // folder "tracks" and URI "a.mp3" give "tracks/a.mp3"; a null or empty
                        // folder gives "a.mp3".
                        String playPath =
                            folderName == null ||
                                "".equals(folderName) ?
                                    fileName :
                                    folderName +
                                            "/" +
                                            fileName;
                        AssetFileDescriptor afd =
                            getAssets().openFd(playPath);
                        assetInfoTask.execute(afd);
                    } catch (IOException ioEx) {
                        // If the asset cannot be opened, the fetch state is cleared and the
                        // info dialog shows the item's own title and description.
                        ioEx.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio63185TrackInfoRunnable(this, queuedTrackInfoItem));
                        }
                    }
                    return;
                }
                // Any other track is read as a stream from its URI.
                StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
                trackInfoTask = streamInfoTask;
                streamInfoTask.execute(queuedTrackInfoItem.uri);
                return;
            default:
        }
    }

    private boolean isFileOnDisk(String cacheFileName) {

        // Returns false without a cache service or a file name; otherwise it asks the service for
        // the file's path and checks that the file exists.
        if (audioCacheService == null) {
            return false;
        }

        if (cacheFileName == null || cacheFileName.length() <= 0) {
            return false;
        }

        String cacheFilePath =
            audioCacheService.getItemPath(
                cacheFileName);
        File cacheFile =
            new File(cacheFilePath);
        return cacheFile.exists();
    }

    /**
     * Runs on a background thread and reads the activity's fields once. owner must be set
     * before execute, because doInBackground uses it without a check.
     */
    final class CacheSyncTask
            extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by cacheConnection before execute; the task reads the activity's playlist and
         * services through it.
         */
        Audio63185 owner;

        @Override
        protected Boolean doInBackground(Void... params) {
            // True when any cache entry changed, which makes onPostExecute redraw the list.
            boolean cacheUpdated = false;
            Playlist localPlaylist =
                    owner.playlist;
            if (localPlaylist != null && owner.audioCacheService != null) {
                AudioCacheService localCacheService =
                        owner.audioCacheService;
                // Both network flags are read once at the start and used for every track.
                final boolean networkAllowed =
                    NetworkState.isMediaAvailable();
                final boolean dataPlanAllows =
                    NetworkState.isConnected();

                final AudioService localAudioService = owner.audioService;
                if (localAudioService != null) {
                    final boolean serviceOnThisPlaylist =
                            localPlaylist.isSameAs(localAudioService.getPlaylist());
                    final AudioItem currentAudioItem;
                    // With the service on another list, each item is compared against
                    // AudioItem.empty(), so no item counts as current.
                    if (serviceOnThisPlaylist) {
                        currentAudioItem =
                            localAudioService.getCurrentItem();
                    } else {
                        currentAudioItem = AudioItem.empty();
                    }
                    int listSize = localPlaylist.size();
                    // isCancelled is checked on each pass, so a cancel from onStop ends the loop
                    // early.
                    for (int i = 0; i < listSize && !isCancelled(); ++i) {
                        AudioItem item =
                            localPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fileName =
                                item.uri;
                        final boolean currentItem =
                                item.isSameTrack(currentAudioItem);
                        if (localCacheService.containsItem(fileName)) {
                            CacheItem cacheItem =
                                    localCacheService.getCacheItem(fileName);
                            // A track flagged as cached loses the flag when media is unavailable
                            // or its file is missing.
                            if (cacheItem.cached) {
                                if (!networkAllowed || !owner.isFileOnDisk(cacheItem.fileName)) {
                                    localCacheService.setItemFlag(fileName, false);
                                    cacheUpdated = true;
                                }
                            } else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED track not yet flagged becomes NONE when media is
                                // unavailable or the file is missing, and is flagged as cached
                                // otherwise.
                                if (!networkAllowed || !owner.isFileOnDisk(cacheItem.fileName)) {
                                    localCacheService.setItemStatus(fileName,
                                        CacheItem.CacheState.NONE);
                                } else {
                                    localCacheService.setItemFlag(fileName, true);
                                }
                                cacheUpdated = true;
                            }
                            final CacheItem.CacheState fileCacheState =
                                cacheItem.state;
                            // When connected, a QUEUED downloadable track that is not a live
                            // stream is queued again.
                            if (dataPlanAllows && fileCacheState ==
                                    CacheItem.CacheState.QUEUED) {
                                // Resume queued downloads of downloadable tracks.
                                if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                    localCacheService.queueDownload(item.uri);
                                }
                            } else if ((fileCacheState ==
                                    CacheItem.CacheState.PLAYING ||
                                        fileCacheState ==
                                            CacheItem.CacheState.STREAMING) &&
                                    (!serviceOnThisPlaylist || !currentItem)) {
                                // The service is no longer playing this track.
                                localCacheService.setItemStatus(fileName,
                                    CacheItem.CacheState.STOPPED);
                                cacheUpdated = true;
                            }
                        }
                        // If the track is current, update its status.
                        if (serviceOnThisPlaylist && currentItem) {
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other service state the
                            // track is left alone and the loop moves on.
                            CacheItem.CacheState state;
                            if (localAudioService.isPlaying()) {
                                if (localAudioService.isStreaming()) {
                                    state =
                                        CacheItem.CacheState.STREAMING;
                                } else {
                                    state =
                                        CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!localAudioService.isPaused()) {
                                    continue;
                                }
                                state =
                                    CacheItem.CacheState.PAUSED;
                            }
                            localCacheService.setItemStatus(fileName, state);
                            cacheUpdated = true;
                        }
                    }
                } else {
                    // Without a service, only the cached flag and the DOWNLOADED state are
                    // reconciled, by the same rules as above.
                    int listSize =
                        localPlaylist.size();
                    for (int i = 0; i < listSize && !isCancelled(); ++i) {
                        AudioItem item =
                            localPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String fileName = item.uri;
                        if (localCacheService.containsItem(fileName)) {
                            CacheItem cacheItem =
                                    localCacheService.getCacheItem(fileName);
                            if (cacheItem.cached) {
                                if (networkAllowed && owner.isFileOnDisk(cacheItem.fileName)) {
                                    continue;
                                }
                                localCacheService.setItemFlag(fileName, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (!networkAllowed || !owner.isFileOnDisk(cacheItem.fileName)) {
                                    localCacheService.setItemStatus(fileName,
                                        CacheItem.CacheState.NONE);
                                } else {
                                    localCacheService.setItemFlag(fileName, true);
                                }
                            }
                            cacheUpdated = true;
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService localCacheService =
                    owner.audioCacheService;
            }
            return cacheUpdated;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean updatedList) {
            // Redraws only when the task was not cancelled, something changed, and the list view
            // still exists.
            if (!isCancelled() && updatedList && owner.recyclerView != null) {
                RecyclerView.Adapter adapter =
                    owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
