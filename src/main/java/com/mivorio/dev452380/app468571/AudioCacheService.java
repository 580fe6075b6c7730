/*
 * Runs as an Android service that keeps a map of audio items keyed by URL, downloads their files
 * through the FileDownloader service, and saves and loads that map as named cache files through
 * AudioCacheSaver and AudioCacheLoader. Clients call the public methods through the binder or send
 * action intents. They hear back through local broadcasts, which four inner receivers relay from
 * the helper services' replies. currentCache and currentFileName are the state every path reads,
 * while savingFileName and loadingFileName stop a second save or load of the same name from
 * starting while one is in flight. Each accepted download raises activeDownloads and keeps the
 * service in the foreground; the matching end broadcast lowers it, and at zero the map is saved
 * and foreground ends. onCreate must run before anything else, because it sets the broadcast
 * manager and the download folder.
 */
package com.mivorio.dev452380.app468571;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements PendingLoader so that bound clients can call the download, status and path methods
 * directly on this instance. Status changes also reach an optional client listener as well as the
 * STATUS_CHANGE broadcast.
 */
public class AudioCacheService extends Service implements PendingLoader {
    /**
     * There is one receiver per helper service. Each is created and registered in onCreate only
     * while the field is null, and each is unregistered and nulled in onDestroy, so registration
     * and removal stay paired.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Holds URLs whose download was started or reported as DOWNLOADING and has not yet ended. It
     * is created lazily in addPendingDownload and reset to null whenever its last entry is
     * removed, so null means empty, as isPending expects.
     */
    private Set<String> pendingDownloads;

    /**
     * This is the name under which currentCache is registered and saved, and download requests are
     * tagged with it. While it is empty, switchToCache treats the service as having no cache file
     * yet, and startSaving ignores save requests for it.
     */
    private String currentFileName = "";
    /**
     * Names the file a save is in flight for. startSaving skips a second save of the same name,
     * and the saver receiver acts only on replies whose name matches this field, after which it
     * clears the field to empty.
     */
    private String savingFileName;
    /**
     * Names the file a load is in flight for. startLoading skips the same name, and the loader
     * receiver's CANCELLED, FILE_NOT_FOUND and ERROR replies act only when their name matches this
     * field.
     */
    private String loadingFileName;
    /**
     * Holds a load that waits for the in-flight save to finish. The saver receiver starts it after
     * a SAVED, CANCELLED or ERROR reply, and a direct startLoading of the same name clears it.
     */
    private String pendingFileName  = "";
    /**
     * A static registry of maps by file name, shared with the saver and loader through findCache,
     * which outlives any one service instance. It is created on the first registerCache call, and
     * a ConcurrentHashMap keeps concurrent puts and gets from corrupting it.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Both hold wall-clock milliseconds. For example, a change stamped at 1000 after a save
     * confirmed at 900 makes isChangedSinceSave true, and it stays true until a SAVED reply stamps
     * a later time.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Counts the download requests holding the foreground notification. download() increments it
     * once per call that passes the pending check, and the early returns and each end broadcast
     * decrement it. It is clamped at zero, and reaching zero saves the map and leaves the
     * foreground.
     */
    private int activeDownloads;

    /**
     * Turns the delete results reported by a map into DELETED or ERROR broadcasts. switchCache and
     * the merge path attach it to each map they adopt.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String url, String path, boolean success) {
            if (success) {
                broadcastDeleted(url, path);
            }
            else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created at construction so that methods work before onCreate. It is replaced by switchCache
     * or by the merge path, and nulled in onDestroy, after which the accessors return empty
     * results.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
    /**
     * Attached as the statusCallback of the map in use. Each item status change stamps
     * lastChangeTime, which marks the map unsaved, then broadcasts STATUS_CHANGE with the state's
     * enum name and the URL, and calls the client listener if one is set.
     */
    private StatusCallback statusListener = new StatusCallback() {
        @Override
        public void onStatusChanged(String url, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intentSet = new Intent();
            intentSet.setAction("com.mivorio.dev452380.app468571.AudioCache.broadcast.STATUS_CHANGE");

            intentSet.addCategory(Intent.CATEGORY_DEFAULT);
            intentSet.putExtra("com.mivorio.dev452380.app468571.extra.STATUS", state.name());
            intentSet.putExtra("com.mivorio.dev452380.app468571.extra.FILE", url);

            localBroadcastManager.sendBroadcast(intentSet);
            if (clientListener != null) {
                clientListener.onStatusChanged(url, state);
            }
        }
    };
    private PendingLoader.StatusCallback clientListener;
    /**
     * Assigned in onCreate. Every broadcast method dereferences it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Built lazily and then reused, so the foreground notification and later progress updates come
     * from one builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Counts one more request and posts the notification under a fixed id, so repeated calls
     * replace a single notification instead of stacking new ones.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Undoes one showForegroundNotification for a request that started no download.
     */
    private void releaseForegroundNotification() {
        activeDownloads--;
        // The clamp keeps the counter from going below zero. Unlike the receiver paths, this one
        // drops the foreground without saving the map.
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * The running service, so that AudioService plays a downloaded track from its file.
     */
    private static AudioCacheService running;

    /**
     * The downloaded file of a URL in the running service's cache, or null when there is none.
     */
    static String findCachedFile(String fromUri) {
        // The static is read once into a local, so a concurrent onDestroy that clears it cannot
        // null it between the check and the calls. A path comes back only when the map marks the
        // URL cached and the file is still on disk, so an entry whose file is gone yields null.
        AudioCacheService service = running;
        if (service != null && service.isCached(fromUri) && new File(service.getItemPath(fromUri)).exists()) {
            return service.getItemPath(fromUri);
        }
        return null;
    }

    /**
     * This is the size argument given to every AudioCacheMap this service creates, so all three
     * creation sites agree.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Registers the cache under fileName, or removes the entry when the cache is null. Null or
     * empty names are ignored, so a map with no file name is never put in the registry.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(fileName, cache);
                }
                else {
                    caches.remove(fileName);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty name, before anything has been registered, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap findCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && caches != null) {
            return caches.get(fileName);
        }
        return null;
    }
    /**
     * Stores a flag keyed "notfound_" plus the name in the service's private preferences. apply()
     * updates the in-memory values at once and writes to disk later, so isNotFound sees the flag
     * immediately. Nothing in this class clears it, so mergeAndDelete skips that name from then
     * on.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Ignores null or empty names, a null map, and a name that is already being saved, so
     * duplicate requests collapse into one. A different name during an in-flight save replaces
     * savingFileName, and after that only replies for the newer name are acted on.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent intentLoad = new Intent(this, AudioCacheSaver.class);
            // Make sure the cache is registered so the saver can find it
            AudioCacheService.registerCache(fileName, cache);

            intentLoad.putExtra("com.mivorio.dev452380.app468571.extra.FILENAME", fileName);
            // Set before the saver starts, so that the saver's reply has a name to be matched
            // against.
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, intentLoad);
        }
    }

    /**
     * With nothing registered under fileName, an empty cache becomes current (or, when useExisting
     * is true, the current cache is kept) and a load starts.
     * The LOADED reply later calls this again with useExisting true. currentFileName is set last,
     * after the swap.
     */
    private void switchCache(String fileName, boolean useExisting) {
        AudioCacheMap cache = AudioCacheService.findCache(fileName);
        // When nothing is registered, a fresh switch puts an empty map in place of the current
        // one. With useExisting, the current map is kept and registered under the new name, so its
        // entries carry over.
        if (cache == null) {
            // We didn't find one!
            if (!useExisting || currentCache == null) {
                currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
            }

            // Registering before the load starts means that when LOADED comes back and calls
            // switchCache again, findCache returns whatever map is registered under the name at
            // that moment.
            currentCache.statusCallback = statusListener;
            AudioCacheService.registerCache(fileName, currentCache);

            // Start loading this new cache
            startLoading(fileName);
        }
        else {
            // Both callbacks are hooked onto the registered map, so its status changes and
            // deletions are broadcast by this service.
            cache.deleteCallback = deleteListener;
            cache.statusCallback = statusListener;
            // Entries of the outgoing map are merged in only when useExisting is set. On a plain
            // switch, persistCurrent has already registered and saved the outgoing map under its
            // own name.
            if (useExisting && currentCache != null && cache != currentCache) {
                // Transfer whatever is currently in the current cache
                // to this one before we switch.
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        // Download requests carry this name. Changing it sends later DOWNLOADED replies for
        // earlier requests down the AudioCacheUpdater path instead of into this map.
        currentFileName = fileName;
    }

    /**
     * Reads the flag that markNotFound wrote. It returns false for an empty name or when the flag
     * was never set.
     */
    private static boolean isNotFound(Context context, String fileName) {
        boolean result = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return result;
    }

    /**
     * Called from onDestroy and whenever the active download count reaches zero. When
     * currentFileName is empty, startSaving ignores the request.
     */
    private void saveCurrentCache()
    {
        // Saves only if a status change, load or merge was stamped after the last confirmed save.
        if (isChangedSinceSave()) {
            // Save any changes in the cache
            System.currentTimeMillis();
            startSaving(currentFileName, currentCache);
        }
    }

    /**
     * Tell other components that audio is already in the cache
     * @param fromUrl The URL the audio was loaded from
     * @param toPath The path the audio is loaded to
     */
    private void broadcastAlreadyInCache(String fromUrl, String toPath) {
        Intent intentSet = new Intent();
        intentSet.setAction("com.mivorio.dev452380.app468571.AudioCache.broadcast.ALREADY_IN_CACHE");

        intentSet.addCategory(Intent.CATEGORY_DEFAULT);
        intentSet.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI", fromUrl);
        intentSet.putExtra("com.mivorio.dev452380.app468571.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intentSet);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance.
        return new ServiceBinder<>(this);

    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The instance is published here for findCachedFile and cleared in onDestroy.
        running = this;
        // NetworkState gets the context, and the cache maps the folder that downloads go to
        NetworkState.appContext = getApplicationContext();
        File filesDir = getExternalFilesDir(null);
        // Prefers app-specific external storage and falls back to internal files when
        // getExternalFilesDir returns null. The folder is a static shared by every map, so it must
        // be set before any download calls getFolder or createPath.
        AudioCacheMap.folder = new File(filesDir != null ? filesDir : getFilesDir(), "cache").getPath();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // For Android 8 and above, we have to use notification channels instead
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one passed to the NotificationCompat.Builder. Low
            // importance, secret lock-screen visibility and no badge, lights or vibration keep
            // progress updates quiet. Creating a channel that already exists is harmless.
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A null map or the shared EMPTY map is replaced by a fresh one, so the status hook is
        // never attached to the shared instance.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            // Initialize the current cache if not initialized
            currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
        }
        currentCache.statusCallback = statusListener;

        // Registered with LocalBroadcastManager, so only broadcasts sent through the same manager
        // in this process arrive. This receiver takes all five FileDownloader results.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app468571.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev452380.app468571.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev452380.app468571.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev452380.app468571.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev452380.app468571.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app468571.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev452380.app468571.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev452380.app468571.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clearing the in-flight names at start means no save or load counts as running.
                // The first startSaving or startLoading for any name then goes ahead.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app468571.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev452380.app468571.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev452380.app468571.AudioCacheLoader.broadcast.CANCELLED");

            filter.addAction("com.mivorio.dev452380.app468571.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app468571.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev452380.app468571.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev452380.app468571.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are removed first, so no late helper reply can reach the receivers, which
        // dereference currentCache, after it is nulled below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save starts before the map is released. startSaving registers the map under its
        // name, so the saver can still find it after currentCache is set to null.
        saveCurrentCache();
        if (currentCache != null) {
            // The registered map outlives the service in the static registry. Detaching its
            // callbacks stops it from calling back into this destroyed instance.
            currentCache.statusCallback = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        running = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /** Create a notification builder for this service
     * We use the class field notificationBuilder to make sure that
     * the notification is the same for multiple notifications
     * @return The notification builder
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // After the builder is first made, only the content text and progress change. download()
        // resets the text to empty, and PROGRESS sets it to the file name.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                    ;
        }
        return notificationBuilder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. An unknown action matches no branch and only returns
        // START_NOT_STICKY.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev452380.app468571.AudioCache.action.START")) {
            // Do nothing
        }
        else if (action.equals("com.mivorio.dev452380.app468571.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the current file. When both are
            // empty, startSaving ignores the request.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless isChangedSinceSave is true.
            // Without the extra, the save runs even when nothing changed.
            if (!intent.getBooleanExtra("com.mivorio.dev452380.app468571.extra.ONLY_IF_CHANGED", false) || isChangedSinceSave()) {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.mivorio.dev452380.app468571.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.FILENAME");
            // The same fallback applies here, and startLoading skips a name that is already
            // loading.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            startLoading(fileName);
        }
        else if (action.equals("com.mivorio.dev452380.app468571.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        }
        else if (action.equals("com.mivorio.dev452380.app468571.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev452380.app468571.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY", false);
            PendingIntent autoPlayPendingIntent = intent.getParcelableExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY_INTENT");
            // The boolean result of download is not used here, so intent callers learn the outcome
            // only from broadcasts.
            download(fromUri, overwrite, autoPlay, autoPlayPendingIntent);
        }
        else if (action.equals("com.mivorio.dev452380.app468571.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.FROM_URI");
            deleteItem(fromUri);
        }

        // With START_NOT_STICKY, the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    private void saveCache(String fileName) {
        // This always saves the current map, whatever name is given. Saving under another name
        // writes the current contents to that file.
        startSaving(fileName, currentCache);
    }

    /**
     * Add a download to the internal pendingDownloads set. Keeping
     * track of these allows us to know if a particular download
     * should stop foreground processing
     * @param fromUri The URI for the item being downloaded
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        // Adding a URL that is already present leaves the set unchanged, so the DOWNLOADING
        // broadcast can re-add a URL that download() already added.
        pendingDownloads.add(fromUri);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    final void startLoading(String fileName) {
        // Ignores empty names and names whose load is already in flight. loadingFileName stays set
        // until a loader reply for that name clears it.
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent intentLoad = new Intent(this, AudioCacheLoader.class);
                intentLoad.putExtra("com.mivorio.dev452380.app468571.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intentLoad);
                // A direct load of the deferred name clears the deferral, so the saver receiver
                // does not start it a second time.
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }
    /**
     * These setters pass straight through to the current map and do nothing once onDestroy has
     * nulled it.
     */
    public final void setItemValue(String fromURl, int value) {
        if (currentCache != null) {
            currentCache.setValue(fromURl, value);
        }
    }
    public final void setItemValueStatus(String fromURl, int value, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setValueAndStatus(fromURl, value, state);
        }
    }
    public final void setItemStatus(String fromURl, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setStatus(fromURl, state);
        }
    }
    public final void setItemFlag(String fromURl, boolean value) {
        if (currentCache != null) {
            currentCache.setHasFile(fromURl, value);
        }
    }

    /**
     * Sent both for downloads into the current map and for downloads recorded in another cache
     * file by AudioCacheUpdater. Each carries the URL and the path on disk.
     */
    final void broadcastDownloaded(String fromUrl, String toPath) {
        Intent intentSet = new Intent();
        intentSet.setAction("com.mivorio.dev452380.app468571.AudioCache.broadcast.DOWNLOADED");

        intentSet.addCategory(Intent.CATEGORY_DEFAULT);
        intentSet.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI", fromUrl);
        intentSet.putExtra("com.mivorio.dev452380.app468571.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intentSet);
    }
    final void broadcastDeleted(String fromUrl, String toPath) {
        Intent intentSet = new Intent();
        intentSet.setAction("com.mivorio.dev452380.app468571.AudioCache.broadcast.DELETED");

        intentSet.addCategory(Intent.CATEGORY_DEFAULT);
        intentSet.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI", fromUrl);
        intentSet.putExtra("com.mivorio.dev452380.app468571.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intentSet);
    }

    /**
     * Tell other components that a cache file has been loaded
     * @param fileName The file name being loaded
     */
    final void broadcastLoaded(String fileName) {
        Intent intentSet = new Intent();
        intentSet.setAction("com.mivorio.dev452380.app468571.AudioCache.broadcast.LOADED");

        intentSet.addCategory(Intent.CATEGORY_DEFAULT);
        intentSet.putExtra("com.mivorio.dev452380.app468571.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intentSet);
    }
    /**
     * Used for cancelled saves and cancelled loads alike; the FILENAME extra tells which file it
     * was.
     */
    final void broadcastCancelled(String fileName) {
        Intent intentSet = new Intent();
        intentSet.setAction("com.mivorio.dev452380.app468571.AudioCache.broadcast.CANCELLED");

        intentSet.addCategory(Intent.CATEGORY_DEFAULT);
        intentSet.putExtra("com.mivorio.dev452380.app468571.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intentSet);
    }
    /**
     * Carries an empty FILE extra, so the failing item is not identified. broadcastErrorMessage is
     * the form that names it and adds a message.
     */
    final void broadcastError() {
        Intent intentSet = new Intent();
        intentSet.setAction("com.mivorio.dev452380.app468571.AudioCache.broadcast.ERROR");

        intentSet.addCategory(Intent.CATEGORY_DEFAULT);
        intentSet.putExtra("com.mivorio.dev452380.app468571.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intentSet);
    }
    /**
     * FILE holds the URL or name passed in, and ERROR_MESSAGE holds the text built from a string
     * resource.
     */
    final void broadcastErrorMessage(String fileName, String message) {
        Intent intentSet = new Intent();
        intentSet.setAction("com.mivorio.dev452380.app468571.AudioCache.broadcast.ERROR");

        intentSet.addCategory(Intent.CATEGORY_DEFAULT);
        intentSet.putExtra("com.mivorio.dev452380.app468571.extra.ERROR_MESSAGE", message);
        intentSet.putExtra("com.mivorio.dev452380.app468571.extra.FILE", fileName);

        localBroadcastManager.sendBroadcast(intentSet);
    }

    /**
     * Loads the given cache file so that it is merged into the current
     * cache and deleted afterwards.
     * @param fileName The file name to look for in the audio service cache
     */
    public final void mergeAndDelete(String fileName) {
        // fileName must not be null, since it is dereferenced first. Names already marked
        // not-found are skipped, and so is the current file, because the merge path deletes the
        // file it loads.
        if (fileName.length() > 0 && !isNotFound(this, fileName) && !fileName.equals(currentFileName)) {
            Intent intentLoad = new Intent(this, AudioCacheLoader.class);
            intentLoad.putExtra("com.mivorio.dev452380.app468571.extra.FILENAME", fileName);
            intentLoad.putExtra("com.mivorio.dev452380.app468571.extra.MERGE_AND_DELETE", true);
            // The loader receiver reads the MERGE_AND_DELETE flag from the loader's reply to
            // choose between the merge branch and a normal load.
            startService(intentLoad);
        }
    }

    /**
     * fileName must not be null. There are three cases: the same name does nothing; with no
     * current name yet, the entries in memory are kept under the new name; otherwise the old map
     * is saved first and a fresh map is loaded. For example, switching from "a" to "b" saves "a",
     * then starts loading "b" into an empty map.
     */
    public final void switchToCache(String fileName) {
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName)) {
                    // Same file - don't do anything
                }
                else if (currentFileName == null || currentFileName.length() <= 0) {
                    // No cache file yet - keep what is in the current cache
                    switchCache(fileName, true);
                }
                else {
                    // Registering and saving before the swap keeps the old map reachable under its
                    // old name, so a later switch back finds it in memory without loading it.
                    persistCurrent();
                    switchCache(fileName, false);
                }
            }
            else {
                // Current cache hasn't been loaded - just load it, don't try to keep anything
                switchCache(fileName, false);
            }
        }
    }

    private void persistCurrent() {
        // With an empty currentFileName, registerCache and startSaving both ignore the request.
        AudioCacheService.registerCache(currentFileName, currentCache);
        saveCache(currentFileName);
    }

    // Has the cache item been changed since the last
    // save? Use this to optimize saving.
    private boolean isChangedSinceSave() {
        // Equal times count as unchanged. On a fresh service both are zero, so nothing is saved
        // until a change is stamped.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Returns whether there is a pending download for this URI
     * @param fromUri The URI for the item being downloaded
     * @return Whether there is a pending download
     */
    final boolean isPending(String fromUri) {
        // Returns false for a null URL or while the set is null.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Queue up a download for an audio item from a URL without overwriting
     * an existing item and without auto-playing it.
     * @param fromUri The URL for the item being downloaded
     * @return Whether the item is queued, already pending or already in the cache
     */
    public final boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Queue up a download for an audio item from a URL. If the item is already
     * being downloaded or is already in the cache, returns true without queueing it again.
     * @param fromUri The URL for the item being downloaded
     * @param overwrite Whether to download the item even if it is already in the cache
     * @param autoPlay Whether to automatically play this item when done
     * @param autoPlayPendingIntent The pending intent to create to tell some component that the item is ready
     * @return Whether the item is queued, already pending or already in the cache
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayPendingIntent) {
        // A URL that is already pending returns before the notification is shown, so it does not
        // add to activeDownloads. Every later path either releases the count it takes or leaves it
        // for the downloader's end broadcast.
        if (isPending(fromUri)) {
            return true;
        }
        // As soon as we get a request to download, we create a notification to show it
        showForegroundNotification(getNotificationBuilder().setContentText("").build());

        // A null map or a null or empty URL releases the count and returns false.
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // Unless overwriting, a URL the map marks cached whose file still exists is reported
            // ALREADY_IN_CACHE with status READY. A cached entry whose file is gone falls through
            // and is downloaded again.
            if (!overwrite) {
                if (currentCache.isCached(fromUri)) {
                    String toPath = currentCache.getPath(fromUri);
                    File file = new File(toPath);
                    if (file.exists()) {
                        // Already in the cache
                        currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        releaseForegroundNotification();
                        return true;
                    }
                }
            }
            // Offline requests release the count and return false before any status or path is
            // recorded.
            if (!NetworkState.isConnected()) {
                // If no network connectivity, don't try to
                // download anything
                releaseForegroundNotification();
                return false;
            }
            // QUEUED is set before the downloader starts, so cancelDownload can cancel the request
            // straight away.
            currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

            // Create the cache folder if necessary
            new File(currentCache.getFolder()).mkdirs();

            // The path created for the URL is stored in the map and read back for TO_PATH, so the
            // downloader writes to the file the map points at.
            String toPath = currentCache.createPath(fromUri);
            currentCache.setPath(fromUri, toPath);

            Intent myIntent = new Intent(this, FileDownloader.class);
            myIntent.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI", fromUri);
            myIntent.putExtra("com.mivorio.dev452380.app468571.extra.TO_PATH", currentCache.getPath(fromUri));
            myIntent.putExtra("com.mivorio.dev452380.app468571.extra.ACCEPT_HEADER", "audio/*");
            myIntent.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY", autoPlay);
            // Tags the request with the current file name. The receiver compares the tag with
            // currentFileName to decide whether the reply belongs to the map in use or must go
            // through AudioCacheUpdater.
            myIntent.putExtra("com.mivorio.dev452380.app468571.extra.AUDIO_CACHE_FILENAME", currentFileName);
            myIntent.putExtra("com.mivorio.dev452380.app468571.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoPlayPendingIntent != null) {
                myIntent.putExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
            }

            // OVERWRITE is sent as false whatever the argument is. The overwrite argument only
            // decides whether the cached-file check above is skipped.
            myIntent.putExtra("com.mivorio.dev452380.app468571.extra.OVERWRITE", false);

            // Reject HTML responses
            ArrayList<String> unacceptableList = new ArrayList<>();
            unacceptableList.add("text/html");
            myIntent.putStringArrayListExtra("com.mivorio.dev452380.app468571.extra.UNACCEPTABLE_MIME_TYPES", unacceptableList);

            // Returns true with the count still held. The DOWNLOADED, CANCELLED or ERROR broadcast
            // for this URL releases it.
            startService(myIntent);
            addPendingDownload(fromUri);
            return true;
        }
        else {
            releaseForegroundNotification();
            return false;
        }
    }

    /**
     * Returns an empty string when there is no current map.
     */
    public final String getCachePath() {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getFolder();
        }
        return result;
    }

    public final void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = currentCache.getStatus(fromUri);
            // Other states are ignored, so cancelling a finished or unknown URL sends nothing. The
            // result arrives later as a CANCELLED broadcast, which releases the foreground count.
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                // Only queued or running downloads can be cancelled
                Intent intentCancel = new Intent("com.mivorio.dev452380.app468571.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intentCancel.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI", fromUri);
                intentCancel.putExtra("com.mivorio.dev452380.app468571.extra.TIMESTAMP", System.currentTimeMillis());
                intentCancel.putExtra("com.mivorio.dev452380.app468571.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intentCancel);
            }
        }
    }
    public final boolean deleteItem(final String fromUri) {
        boolean result = false;
        // Works only on URLs the map marks cached. It returns true for them even when the file is
        // missing or the delete fails later, and a failure shows up only as an ERROR broadcast.
        if (currentCache != null && fromUri != null && fromUri.length() > 0 && currentCache.isCached(fromUri)) {
            final String path = currentCache.getPath(fromUri);
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                if (file.exists()) {
                    // The map is updated only in the callback, after the delete reports success. A
                    // failed delete leaves the item marked as having its file.
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                currentCache.setHasFile(fromUri, false);
                                currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            }
                            else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    fileDeleteTask.execute(path);
                }
                else {
                    // When the file is already gone, the flag is cleared straight away and no
                    // DELETED broadcast is sent.
                    currentCache.setHasFile(fromUri, false);
                    currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            // The result is true even when the stored path is null or empty, in which case nothing
            // is changed.
            result = true;
        }
        return result;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map, so callers need no null
     * check.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.getItem(fromUri);
        }
        else {
            return CacheItem.empty();
        }
    }
    public final boolean containsItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.contains(fromUri);
        }
        else {
            return false;
        }
    }

    /**
     * Checks whether the item has been cached by us. That is
     * a different thing than whether we've heard of the item
     * @param fromUri The canonical URI for the item
     * @return Whether the item is in our cache
     */
    public final boolean isCached(String fromUri) {
        if (currentCache != null) {
            return currentCache.isCached(fromUri);
        }
        else {
            return false;
        }
    }
    /**
     * Returns an empty string when there is no map. For a URL the map does not know, the result is
     * whatever AudioCacheMap.getPath returns.
     */
    public final String getItemPath(String fromUri) {
        if (currentCache != null) {
            return currentCache.getPath(fromUri);
        }
        else {
            return "";
        }
    }
    public final String getItemFileName(String fromUri) {
        if (currentCache != null) {
            return currentCache.getFileName(fromUri);
        }
        else {
            return "";
        }
    }

    /**
     * Listens for the results of AudioCacheUpdater
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // These replies come from the AudioCacheUpdater started for downloads tagged with a
            // file other than the current one. KEY carries the URL and PATH the file.
            String action = intent.getAction();

            if ("com.mivorio.dev452380.app468571.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY", false);
                    // The updater is started with the original download's extras, so AUTOPLAY and
                    // its PendingIntent can arrive here. A cancelled PendingIntent is ignored.
                    if (autoPlay) {
                        PendingIntent intentPI = intent.getParcelableExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY_INTENT");
                        if (intentPI != null) {
                            try { intentPI.send(); } catch (PendingIntent.CanceledException e) { }
                        }
                    }
                    // Only a URL that is still pending releases the foreground count, so a
                    // download the DOWNLOADED handler already counted down is not counted twice.
                    // The DOWNLOADED broadcast to clients goes out either way.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Let the caller know
                        broadcastDownloaded(fromUri, path);
                        // When the last active download ends, the map is saved before the service
                        // leaves the foreground.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                    else {
                        // Let the caller know anyway
                        broadcastDownloaded(fromUri, path);
                    }
                }
            }
            else if ("com.mivorio.dev452380.app468571.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update and a failed one each only release the pending entry and the
                // count, and send nothing to clients.
                String fromUri = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev452380.app468571.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Listens for the results of AudioCacheSaver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A reply for any name other than savingFileName is ignored, which drops replies from
            // a save that a newer startSaving replaced.
            if ("com.mivorio.dev452380.app468571.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    // Stamped when the reply arrives; isChangedSinceSave then stays false until a
                    // later status change.
                    lastSaveTime = System.currentTimeMillis();

                    // Let the caller know
                    Intent intentSet = new Intent();
                    intentSet.setAction("com.mivorio.dev452380.app468571.AudioCache.broadcast.SAVED");

                    intentSet.addCategory(Intent.CATEGORY_DEFAULT);
                    intentSet.putExtra("com.mivorio.dev452380.app468571.extra.FILENAME", fileName);

                    localBroadcastManager.sendBroadcast(intentSet);
                    savingFileName = "";

                    // A deferred load starts once the save slot is free, whichever of the three
                    // outcomes arrived.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev452380.app468571.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    // Let the caller know
                    broadcastCancelled(fileName);

                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev452380.app468571.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    // Let the caller know
                    broadcastError();

                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Listens for the results of AudioCacheLoader
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A LOADED reply is handled in one of two ways, chosen by the MERGE_AND_DELETE flag.
            if ("com.mivorio.dev452380.app468571.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean finished = false;
                    if (intent.getBooleanExtra("com.mivorio.dev452380.app468571.extra.MERGE_AND_DELETE", false)) {
                        // Checked again at reply time, because the current file may have changed
                        // since mergeAndDelete was called.
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap cache = AudioCacheService.findCache(fileName);

                            // The loaded map must be registered under fileName. If it is not, the
                            // reply is dropped with no broadcast and the file is kept.
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteCallback = deleteListener;
                                    cache.statusCallback = statusListener;
                                    // After the merge, the loaded map becomes current and is
                                    // registered under the current file name, so the merged map is
                                    // what the next save writes.
                                    if (cache != currentCache && currentCache != null) {
                                        // Transfer whatever is currently in the current cache
                                        // to this one before we switch.
                                        cache.merge(currentCache);
                                    }
                                    currentCache = cache;
                                    AudioCacheService.registerCache(currentFileName, currentCache);
                                }
                                // The source file is taken from the app's private file area by
                                // getFileStreamPath and deleted with its result ignored.
                                final File file = AudioCacheService.this.getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // The result of the delete is not needed
                                        }
                                    });
                                    fileDeleteTask.execute(path);
                                }
                                // The not-found flag and the removal from the registry stop any
                                // later merge of this name.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0 && caches != null) {
                                    caches.remove(fileName);
                                }
                                finished = true;
                            }
                        }
                        if (finished) {
                            // Stamping a change makes the merged map count as unsaved, so the next
                            // saveCurrentCache writes it.
                            lastChangeTime = System.currentTimeMillis();
                            // Let the caller know
                            broadcastLoaded(fileName);
                        }
                    }
                    else {
                        // A normal load is applied only while its file is still the current one. A
                        // reply for a file that has since been switched away from is ignored.
                        if (fileName.equals(currentFileName)) {
                            // If the registered map differs from the current one, entries gathered
                            // during loading are merged into it before it becomes current. If it
                            // is the same map, it is simply kept.
                            switchCache(fileName, true);
                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();

                            // Let the caller know
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.mivorio.dev452380.app468571.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.FILENAME");

                // Clears the in-flight name only when it matches, so a stale reply cannot free the
                // slot held by a newer load.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Let the caller know
                    broadcastCancelled(fileName);

                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev452380.app468571.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev452380.app468571.extra.MERGE_AND_DELETE", false)) {
                    // There is no saved cache file to merge. Remember
                    // that it's not found so we don't keep checking.
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    // For a normal load, a missing file is reported as a plain ERROR and the
                    // in-flight name is cleared. The map switchCache put in place stays current.
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        // Let the caller know
                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev452380.app468571.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.FILENAME");

                // A failed merge leaves the source file and its not-found flag untouched, so a
                // later mergeAndDelete can try the name again.
                if (intent.getBooleanExtra("com.mivorio.dev452380.app468571.extra.MERGE_AND_DELETE", false)) {
                    // Nothing to do
                }
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    // Let the caller know
                    broadcastError();

                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Listens for the broadcasts of download status messages (done, error, cancelled, progress)
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Whether the download belongs to the cache currently in use
            String forFileName = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.AUDIO_CACHE_FILENAME");
            // True only when the request was tagged with the file currently in use. A reply for
            // another file is still applied to the current map when that map holds the URL.
            boolean forCurrent = forFileName != null && forFileName.equals(currentFileName);
            if ("com.mivorio.dev452380.app468571.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.FROM_URI");
                // When forCurrent is false this dereferences currentCache, which relies on
                // onDestroy unregistering this receiver before the map is nulled.
                if (fromUri != null && fromUri.length() > 0 && (forCurrent || currentCache.contains(fromUri))) {
                    String path = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.TO_PATH");
                    currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // DOWNLOADING also marks the URL as pending, so the end broadcast for it takes
                    // the release path.
                    addPendingDownload(fromUri);
                    // Let the caller know
                    Intent intentSet = new Intent();
                    intentSet.setAction("com.mivorio.dev452380.app468571.AudioCache.broadcast.DOWNLOADING");

                    intentSet.addCategory(Intent.CATEGORY_DEFAULT);
                    intentSet.putExtra("com.mivorio.dev452380.app468571.extra.FROM_URI", fromUri);
                    intentSet.putExtra("com.mivorio.dev452380.app468571.extra.TO_PATH", path);

                    localBroadcastManager.sendBroadcast(intentSet);
                }
            }
            if ("com.mivorio.dev452380.app468571.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrent || currentCache.contains(fromUri))) {
                    String path = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.TO_PATH");
                    // The file flag is set before the status, so a status listener called from
                    // setStatus already sees the file marked present.
                    currentCache.setHasFile(fromUri, true); // Item signals there's a file
                    currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                    if (intent.getBooleanExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY", false)) {
                        PendingIntent intentPI = intent.getParcelableExtra("com.mivorio.dev452380.app468571.extra.AUTOPLAY_INTENT");
                        if (intentPI != null) {
                            try { intentPI.send(); } catch (PendingIntent.CanceledException e) { }
                        }
                    }
                    // Decided before the URL is removed from the set, because isPending would be
                    // false afterwards.
                    boolean decrementActive = forCurrent || isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Let the caller know
                    broadcastDownloaded(fromUri, path);
                    if (decrementActive) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                // A download tagged with another file is passed to AudioCacheUpdater with every
                // original extra plus the file name, key and path, so that file's saved map
                // records it. The reply comes back to AudioCacheUpdaterReceiver.
                if (!forCurrent) {
                    // Update the cache file the download was started for
                    String path = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.TO_PATH");
                    // Needs a non-empty file name, URL and path; otherwise nothing is recorded for
                    // that file.
                    if (forFileName != null && !forFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
                        Intent intentUpdate = new Intent("com.mivorio.dev452380.app468571.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        intentUpdate.putExtras(intent.getExtras());
                        intentUpdate.putExtra("com.mivorio.dev452380.app468571.extra.AUDIO_CACHE_FILENAME", forFileName);
                        intentUpdate.putExtra("com.mivorio.dev452380.app468571.extra.KEY", fromUri);
                        intentUpdate.putExtra("com.mivorio.dev452380.app468571.extra.PATH", path);
                        // Started as a foreground service, matching how startSaving starts the
                        // saver.
                        ContextCompat.startForegroundService(AudioCacheService.this, intentUpdate);
                    }
                }
            }
            else if ("com.mivorio.dev452380.app468571.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrent || currentCache.contains(fromUri))) {
                    // Both byte counts default to 0 when missing and are cast to int for the
                    // progress bar.
                    long progress = intent.getLongExtra("com.mivorio.dev452380.app468571.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev452380.app468571.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.TO_PATH");
                    if (path == null) {
                        path = "";
                    }
                    // Only the last path segment is shown. For example, "/data/cache/track.mp3"
                    // shows "track.mp3"; a path with only backslashes is split at the last one,
                    // and a path with neither separator is shown whole.
                    int index = path.lastIndexOf('/');
                    if (index < 0) {
                        index = path.lastIndexOf('\\');
                    }
                    if (index >= 0) {
                        path = path.substring(index + 1);
                    }
                    Notification notification = getNotificationBuilder().setContentText(path)
                            .setProgress((int) total, (int) progress, false).build();
                    // Posting under the foreground id updates the foreground notification in place
                    // instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.mivorio.dev452380.app468571.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrent || currentCache.contains(fromUri))) {
                    // The CANCELLED status reaches clients through the status listener; no
                    // separate cancel broadcast is sent.
                    currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    // Same release rule as DOWNLOADED: a download tagged with the current file or
                    // still pending gives back its count, and the last one saves the map and
                    // leaves the foreground.
                    if (forCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev452380.app468571.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrent || currentCache.contains(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    // A message, when present, is sent in the FILE extra of the ERROR broadcast,
                    // not in ERROR_MESSAGE. Without one, the broadcast with an empty FILE is sent.
                    String message = intent.getStringExtra("com.mivorio.dev452380.app468571.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        // Let the caller know
                        Intent intentSet = new Intent();
                        intentSet.setAction("com.mivorio.dev452380.app468571.AudioCache.broadcast.ERROR");

                        intentSet.addCategory(Intent.CATEGORY_DEFAULT);
                        intentSet.putExtra("com.mivorio.dev452380.app468571.extra.FILE", message);

                        localBroadcastManager.sendBroadcast(intentSet);
                    }
                    else {
                        // Let the caller know
                        broadcastError();
                    }
                    if (forCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
