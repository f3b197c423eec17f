/*
 * Keeps a map of audio downloads (an AudioCacheMap) for the currently selected cache file, starts
 * helper services that download, save, load, merge and update entries, and reports their results
 * to the app as local broadcasts. Commands arrive as start intents in onStartCommand or as direct
 * calls through the binder from onBind. Each helper reports back through one of four receivers
 * registered in onCreate. These receivers update the current map, the set of pending download keys
 * and the count of active downloads that keeps the service in the foreground. Maps are also kept
 * in a static registry keyed by cache file name, so getCache can find them. Change and save
 * timestamps decide whether a save is due when downloads end or the service is destroyed.
 */
package com.renteNix;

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
 * A cache of audio file downloads.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Actions read by onStartCommand; START and SET_ITEM reach a branch there that starts no work.
     */
    private static final String ACTION_SAVE_CACHE = "com.renteNix.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.renteNix.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_START = "com.renteNix.AudioCache.action.START";
    private static final String ACTION_SET_ITEM = "com.renteNix.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.renteNix.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.renteNix.AudioCache.action.DELETE";

    /**
     * Each cache file name marked as not found is stored as a true boolean under NOT_FOUND_PREFIX
     * plus the name, in the private preferences file named SHARED_PREFS_NAME.
     */
    private static final String SHARED_PREFS_NAME = "AudioCacheService";
    private static final String NOT_FOUND_PREFIX = "notfound_";

    /**
     * Passed as the first constructor argument of every AudioCacheMap this class creates.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Package-private, so other classes in this package can build maps with the same value.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the file the current map belongs to. It is set only by switchCache, and an empty or
     * missing FILENAME extra in onStartCommand falls back to it.
     */
    private String currentFilename = "";
    /**
     * Given to every map this service creates or adopts. It turns each delete result from the map
     * into a DELETED broadcast, or into an ERROR broadcast whose localized message names the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDelete(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created at field initialisation, so a map exists before onCreate runs. onCreate replaces it
     * only when it is null or the shared EMPTY map, and onDestroy sets it to null, which is why
     * most public methods check it first.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
    /**
     * Wall-clock times in milliseconds. lastChangeTime is stamped on each status change and each
     * completed load or merge, and lastSavedTime when the saver reports SAVED. For example, a
     * change at 1000 and a save at 1500 make isChanged false, and a further change at 2000 makes
     * it true again.
     */
    private long lastSavedTime;
    private long lastChangeTime;
    /**
     * A load held back until the running save ends. The saver receiver starts it on SAVED,
     * CANCELLED or ERROR, and startLoader clears it once its load starts.
     */
    private String pendingLoadFilename = "";
    /**
     * Keys of downloads started here or reported as DOWNLOADING. It is null rather than empty when
     * it holds no keys, so each removal below sets it to null once the last key is gone.
     */
    private Set<String> pendingDownloads;
    /**
     * One is added for each foreground notification raised by queueDownload and one is taken off
     * when a pending download ends. At zero the service saves if changed and leaves the
     * foreground.
     */
    private int activeDownloads;
    /**
     * Static and created lazily as a ConcurrentHashMap, so registered maps outlive any single
     * instance of the service.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Optional listener that receives each status change after its STATUS_CHANGE broadcast has
     * been sent.
     */
    private CacheController.CacheListener listener;
    /**
     * Names of the files whose save or load is running, or "" when none is. A second request for
     * the same name is dropped, and the receivers ignore results for any other name.
     */
    private String savingFilename;
    private String loadingFilename;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * A reference to the broadcast manager
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Creates the notification channel on Android O and later, makes sure a live current map with
     * statusListener attached exists, and registers four receivers for broadcasts from the
     * downloader, saver, loader and updater. Each receiver is created only when its field is null,
     * and onDestroy unregisters it and sets the field back to null. ConnectivityChecker gets the
     * application context here because queueDownload and deleteCachedFile ask it for connectivity
     * later.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.setContext(getApplicationContext());
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Channels are required from Android O. The id "audio_cache" must match the one in
        // getNotificationBuilder. The channel is low importance, hidden on the lock screen and
        // shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Attaching statusListener makes every status change in the map stamp lastChangeTime and
        // send a broadcast.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
        currentCache.listener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter;
            // All five downloader actions are handled in FileDownloaderReceiver.
            filter = new IntentFilter("com.renteNix.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.renteNix.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.renteNix.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.renteNix.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.renteNix.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter;
            // savingFilename is reset so that no save is treated as running.
            filter = new IntentFilter("com.renteNix.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.renteNix.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.renteNix.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter;
            // loadingFilename is reset below, so the first load request for any name is accepted.
            filter = new IntentFilter("com.renteNix.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.renteNix.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.renteNix.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.renteNix.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter;
            // The updater reports on downloads it recorded for a cache that is not the current
            // one.
            filter = new IntentFilter("com.renteNix.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.renteNix.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.renteNix.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent's action and does its work on the calling thread. START_NOT_STICKY
     * means the system does not recreate the service after killing it unless new start intents are
     * pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra("com.renteNix.extra.FILENAME");
            // For example, SAVE_CACHE with no FILENAME while currentFilename is "a" saves to "a".
            // When both are empty, startSaver receives an empty or null name and does nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) filename = currentFilename;
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change is newer than
            // the last successful save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.renteNix.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged) {
                if (isChanged()) {
                    saveCache(filename);
                }
            } else {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra("com.renteNix.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) filename = currentFilename;
            // startLoader ignores null and empty names and the name that is already loading.
            startLoader(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            // FROM_URI is the cache key. The AUTOPLAY_INTENT PendingIntent travels with the
            // download request and is sent once the download is reported as finished.
            final String key = intent.getStringExtra("com.renteNix.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.renteNix.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.renteNix.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.renteNix.extra.AUTOPLAY_INTENT");
            queueDownload(key, overwrite, autoplay, pendingIntent);
        } else if (action.equals(ACTION_DELETE)) {
            final String key = intent.getStringExtra("com.renteNix.extra.FROM_URI");
            deleteCachedFile(key);
        }

        return START_NOT_STICKY;
    }

    /**
     * Every download shares one notification id, so repeated startForeground calls replace a
     * single notification while activeDownloads counts how many downloads it stands for.
     */
    private void showForegroundNotification(final Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * True when a status change or load has happened since the last SAVED report.
     */
    private boolean isChanged() {
        return (lastChangeTime > lastSavedTime);
    }

    /**
     * Saves the current map under currentFilename only when isChanged is true. An empty
     * currentFilename makes startSaver do nothing.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            long now = System.currentTimeMillis();
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * Unlike saveIfChanged, saves the current map whether or not it changed.
     */
    private void saveCache(final String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * The map is registered under the name before the saver starts, and the saver is passed only
     * the name. savingFilename blocks a second save of the same file until the saver's SAVED,
     * CANCELLED or ERROR clears it. ContextCompat starts a foreground service on Android O and
     * later and a plain service before that.
     */
    private void startSaver(final String filename, final AudioCacheMap audioCache) {
        if (filename != null && filename.length() > 0 && audioCache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerCache(filename, audioCache);
            intent.putExtra("com.renteNix.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * Starts the loader for a non-empty name that is not already loading, and records it in
     * loadingFilename so the loader receiver can match the result. A held-back load for the same
     * name is cleared because it has now started.
     */
    final void startLoader(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.renteNix.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);

            if (filename.equals(pendingLoadFilename)) pendingLoadFilename = "";
        }
    }

    /**
     * Null or empty names are ignored. A null map removes any entry for the name; otherwise the
     * map replaces any earlier entry.
     */
    public static void registerCache(final String filename, final AudioCacheMap audioCache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (audioCache != null) {
                    cacheMaps.put(filename, audioCache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null when the name is empty, when no map was ever registered, or when none is
     * registered under this name.
     */
    public static AudioCacheMap getCache(final String filename) {
        AudioCacheMap audioCache = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            audioCache = cacheMaps.get(filename);
        }
        return audioCache;
    }

    /**
     * Starts the loader in merge-and-delete mode for a file other than the current one, unless
     * that file was marked as not found before. The result is handled in the MERGE_AND_DELETE
     * branches of AudioCacheLoaderReceiver. The filename must not be null, because length() is
     * called on it first.
     */
    public final void mergeAndDeleteCache(final String filename) {
        if (filename.length() > 0 && !isMarkedNotFound(AudioCacheService.this, filename) && !filename.equals(currentFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.renteNix.extra.FILENAME", filename);
            intent.putExtra("com.renteNix.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Registers the current map under its name and then saves it, so getCache finds it by that
     * name later.
     */
    private void persistCurrent() {
        registerCache(currentFilename, currentCache);

        saveCache(currentFilename);
    }

    /**
     * If no map is registered for the file, an empty one is registered and becomes current at
     * once (taking in the current entries when merging), and the loader fills it in later. Its
     * LOADED broadcast then calls back here to merge.
     */
    private void switchCache(final String filename, final boolean merge) {
        // A registered map is reused as it is; otherwise a new one is made and filled by the
        // loader.
        AudioCacheMap audioCache = AudioCacheService.getCache(filename);
        if (audioCache == null) {
            AudioCacheMap previousCache = currentCache;
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
            if (merge && previousCache != null) currentCache.merge(previousCache);
            currentCache.listener = statusListener;
            registerCache(filename, currentCache);

            // load the cache
            startLoader(filename);
        } else {
            // The adopted map gets this service's callbacks, so its changes and deletes report
            // here.
            audioCache.deleteCallback = deleteCallback;
            audioCache.listener = statusListener;
            // Merging is skipped when the registered map already is the current one, so a map
            // never merges into itself.
            if (merge && currentCache != null && audioCache != currentCache) {
                audioCache.merge(currentCache);
            }
            currentCache = audioCache;
        }
        // Both branches end with the new name current, even while its load is still running.
        currentFilename = filename;
    }

    /**
     * Saves the current cache and switches to the given one.
     */
    public final void selectCache(final String filename) {
        // Selecting the current name does nothing. When no file name has been set yet, the switch
        // merges, so entries made before any selection carry over into the new cache. Otherwise
        // the old map is registered and saved first, and the switch does not merge. After
        // onDestroy, with no current map, there is nothing to save and the switch does not merge.
        // The filename must not be null.
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                // save old cache
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                persistCurrent();
            }
            switchCache(filename, false);
        }
    }

    /**
     * Queues without overwrite or autoplay; the result has the same meaning as in queueDownload.
     */
    public final boolean download(final String key) {
        return queueDownload(key, false, false, null);
    }

    /**
     * Attached to every map made current. Each status change stamps lastChangeTime, which is what
     * makes isChanged true, sends STATUS_CHANGE with the status name and the key, and is then
     * forwarded to listener.
     */
    private CacheController.CacheListener statusListener = new CacheController.CacheListener() {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.Status state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.renteNix.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.renteNix.extra.STATUS", state.name());
            intent.putExtra("com.renteNix.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) listener.onStatusChanged(key, state);
        }
    };

    /**
     * Called when the system detects that this service is no longer used and is being destroyed.
     */
    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save. The saver started by saveIfChanged
        // therefore reports to no receiver of this instance, and savingFilename is already "", so
        // that save is not blocked.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // Detaches the callbacks so that a map still held in cacheMaps, or by a running delete
        // task, no longer reports into this instance.
        if (currentCache != null) {
            currentCache.listener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Bound clients get a ServiceBinder built around this instance and can call the public methods
     * directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }


    /**
     * Returning true asks the system to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    public final String getCurrentFilename() {
        // This returns the current cache's file name, or "" when there is no cache.
        return currentCache != null ? currentFilename : "";
    }

    /**
     * Returns true when the key is already pending, when it is already cached with its file
     * present, or when a download was started. Returns false when there is no map, the key is null
     * or empty, or there is no connectivity. A pending key is checked first, so a repeated request
     * for a running download starts nothing.
     */
    public final boolean queueDownload(final String key, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        if (isPending(key)) return true;
        if (currentCache == null || key == null || key.length() <= 0) return false;
        // Unless overwriting, an entry whose file still exists is set to NONE and reported as
        // already in cache, with no download. A cached entry whose file is gone is downloaded
        // again.
        if (!overwrite && currentCache.isCached(key)) {
            String toPath = currentCache.getFilePath(key);
            File file = new File(toPath);
            if (file.exists()) {
                currentCache.setStatus(key, CacheItem.Status.NONE);
                broadcastAlreadyInCache(key, toPath);
                return true;
            }
        }
        // The offline check comes before any status change, so the entry keeps its previous status
        // when this returns false.
        if (!ConnectivityChecker.isConnected()) return false;

        // Setting QUEUED goes through statusListener, so it stamps the change time and sends a
        // STATUS_CHANGE broadcast.
        currentCache.setStatus(key, CacheItem.Status.QUEUED);
        File folder = new File(currentCache.getFolderPath());
        folder.mkdirs();
        // create an unique filename for the download
        String filename = currentCache.getFilename(key);
        // The destination is recorded before getFilePath is read, so TO_PATH below points at the
        // new file name.
        currentCache.setDestination(key, filename);

        Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
        downloadIntent.putExtra("com.renteNix.extra.FROM_URI", key);
        downloadIntent.putExtra("com.renteNix.extra.TO_PATH", currentCache.getFilePath(key));
        downloadIntent.putExtra("com.renteNix.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.renteNix.extra.AUTOPLAY", autoplay);
        // AUDIO_CACHE_FILENAME records which cache started the download. The receiver compares it
        // with currentFilename to decide whether the result belongs to the current map or must go
        // to the updater.
        downloadIntent.putExtra("com.renteNix.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloadIntent.putExtra("com.renteNix.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) downloadIntent.putExtra("com.renteNix.extra.AUTOPLAY_INTENT", autoplayIntent);
        downloadIntent.putExtra("com.renteNix.extra.OVERWRITE", overwrite);
        // The downloader is given text/html as a MIME type it must not accept.
        ArrayList<String> unacceptables = new ArrayList<String>();
        unacceptables.add("text/html");
        downloadIntent.putStringArrayListExtra("com.renteNix.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);

        // The notification is raised only for a download that really starts, so that each one is
        // matched by the end of a pending download.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        startService(downloadIntent);
        // The key is marked only after the download has started, so the end of the download takes
        // one off activeDownloads.
        markPending(key);
        return true;
    }

    /**
     * Built once and then reused. Anything set on it, such as the progress bar from a PROGRESS
     * broadcast, stays for later builds unless it is set again; queueDownload resets only the
     * content text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Only entries that are QUEUED or DOWNLOADING are cancelled. The status is not changed here;
     * the downloader's CANCELLED broadcast sets it and updates the pending bookkeeping.
     */
    public final void cancelDownload(final String key) {
        if (currentCache != null && key != null && key.length() > 0) {
            CacheItem.Status status = currentCache.getStatus(key);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.renteNix.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.renteNix.extra.FROM_URI", key);
                cancelIntent.putExtra("com.renteNix.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.renteNix.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns false when there is no map, the key is empty, there is no connectivity, or the key
     * is not cached; otherwise it returns true, even when a later delete fails. A file that exists
     * is deleted by an asynchronous task, which then clears the flag, sets NONE and sends DELETED.
     * A missing file is cleared at once, with no DELETED broadcast.
     */
    public final boolean deleteCachedFile(final String key) {
        if (currentCache == null || key == null || key.length() <= 0 || !ConnectivityChecker.isConnected() || !currentCache.isCached(key)) return false;
        final String path = currentCache.getFilePath(key);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                final AudioCacheMap cache = currentCache;
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public final void onResult(boolean success) {
                        // This runs after the delete task finishes, maybe after onDestroy, and
                        // updates the map that held the file.
                        if (success) {
                            cache.setFlag(key, false);
                            cache.setStatus(key, CacheItem.Status.NONE);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                currentCache.setFlag(key, false);
                currentCache.setStatus(key, CacheItem.Status.NONE);
            }
        }
        return true;
    }

    /**
     * With no map, returns CacheItem.empty() rather than null.
     */
    public final CacheItem getCacheItem(String key) {
        return currentCache != null ? currentCache.getCacheItem(key) : CacheItem.empty();
    }

    final boolean isPending(final String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * These delegates act on the current map and, once onDestroy has cleared it, return false or
     * "" or do nothing.
     */
    public final boolean isDownloaded(String key) {
        return currentCache != null ? currentCache.isDownloaded(key) : false;
    }

    public final boolean isCached(String key) {
        return currentCache != null ? currentCache.isCached(key) : false;
    }

    public final void setItemFlag(String key, boolean flag) {
        if (currentCache != null) currentCache.setFlag(key, flag);
    }

    public final void setItemProgress(String key, int progress) {
        if (currentCache != null) currentCache.setProgress(key, progress);
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (currentCache != null) currentCache.setStatus(key, status);
    }

    public final void setItemProgressAndStatus(String key, int progress, CacheItem.Status status) {
        if (currentCache != null) currentCache.setProgressAndStatus(key, progress, status);
    }

    public final String getItemFilePath(String key) {
        return currentCache != null ? currentCache.getFilePath(key) : "";
    }

    /**
     * The path in the cache folder of a cache item's file name.
     */
    public final String getFilePath(String fileName) {
        // Joins the map's folder path and the name with File; for a folder "/data/cache" and a
        // name "a.mp3" the result is "/data/cache/a.mp3".
        return currentCache != null ? new File(currentCache.getFolderPath(), fileName).getPath() : "";
    }

    public final String getItemDestination(String key) {
        return currentCache != null ? currentCache.getDestination(key) : "";
    }

    /**
     * Creates the set on first use. Adding a key that is already pending changes nothing.
     */
    private void markPending(String key) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(key);
    }

    /**
     * Applies downloader broadcasts. sameFile is true when the broadcast names the current cache
     * file. A broadcast for another cache is still applied to the current map when
     * currentCache.isDownloaded(key) is true. Each if checks a different action, so only one
     * branch runs for each broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String filename = intent.getStringExtra("com.renteNix.extra.AUDIO_CACHE_FILENAME");
            boolean sameFile = (filename != null && filename.equals(currentFilename));

            if ("com.renteNix.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.renteNix.extra.FROM_URI");
                // The key is marked pending here as well, so the end of this download is counted
                // as pending even when this map did not start it.
                if (key != null && key.length() > 0 && (sameFile || currentCache.isDownloaded(key))) {
                    final String toPath = intent.getStringExtra("com.renteNix.extra.TO_PATH");
                    currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    markPending(key);
                    broadcastDownloading(key, toPath);
                }
            }
            if ("com.renteNix.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.renteNix.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (sameFile || currentCache.isDownloaded(key)) {
                        final String toPath = intent.getStringExtra("com.renteNix.extra.TO_PATH");
                        // The flag marks the entry as cached, so a later queueDownload without
                        // overwrite finds the file and skips the download.
                        currentCache.setFlag(key, true);
                        currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.renteNix.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.renteNix.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A PendingIntent that was cancelled is ignored, and the
                                    // download still completes normally.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // wasPending is read before the key is removed. For example, with two
                        // downloads queued activeDownloads is 2; the first end leaves 1 and the
                        // service stays in the foreground, and the second end reaches 0, saves if
                        // changed and removes the notification. The count is clamped at 0 if more
                        // downloads end than were started.
                        boolean wasPending = sameFile || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, toPath);
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This also runs when the current map took the event through isDownloaded. The
                    // updater gets every original extra plus the cache file name, key and path,
                    // and the method returns early if any of them is missing.
                    if (!sameFile) {
                        final String toPath = intent.getStringExtra("com.renteNix.extra.TO_PATH");
                        if (filename == null || filename.isEmpty() || key == null || key.isEmpty() || toPath == null || toPath.isEmpty()) return;

                        // another cache owns the download, let the updater record it there
                        Intent updaterIntent = new Intent("com.renteNix.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.renteNix.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("com.renteNix.extra.KEY", key);
                        updaterIntent.putExtra("com.renteNix.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            if ("com.renteNix.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.renteNix.extra.FROM_URI");
                if (key != null && key.length() > 0 && (sameFile || currentCache.isDownloaded(key))) {
                    // Byte counts are cast to int for the notification, so values above
                    // Integer.MAX_VALUE wrap.
                    long progress = intent.getLongExtra("com.renteNix.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.renteNix.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.renteNix.extra.TO_PATH");
                    // The name shown is the text after the last '/', or after the last '\\' when
                    // there is no '/'. For example, "/a/b/song.mp3" shows "song.mp3". A path with
                    // neither separator is shown whole.
                    int sep = filePath != null ? filePath.lastIndexOf('/') : -1;
                    if (sep < 0 && filePath != null) sep = filePath.lastIndexOf('\\');
                    String name = "";
                    if (sep >= 0) name = filePath.substring(sep + 1);
                    else if (filePath != null) name = filePath;

                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the foreground notification's id, so the one download notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.renteNix.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.renteNix.extra.FROM_URI");
                if (key != null && key.length() > 0 && (sameFile || currentCache.isDownloaded(key))) {
                    // Same pending and foreground bookkeeping as DOWNLOADED, without a broadcast
                    // to the app.
                    currentCache.setStatus(key, CacheItem.Status.CANCELLED);

                    boolean wasPending = (sameFile || isPending(key));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    if (wasPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.renteNix.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.renteNix.extra.FROM_URI");
                if (key != null && key.length() > 0 && (sameFile || currentCache.isDownloaded(key))) {
                    currentCache.setStatus(key, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.renteNix.extra.ERROR_MESSAGE");
                    // A downloader message is sent in the FILE extra of the ERROR broadcast,
                    // without the key. With no message, broadcastError is sent instead.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.renteNix.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.renteNix.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else broadcastError();

                    boolean wasPending = (sameFile || isPending(key));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    if (wasPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts results only for the file in savingFilename. Each outcome clears savingFilename and
     * starts any load held back by pendingLoadFilename. Only SAVED stamps lastSavedTime, so after
     * a cancelled or failed save isChanged stays true and the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.renteNix.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.renteNix.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSavedTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.renteNix.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.renteNix.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.renteNix.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.renteNix.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes. With MERGE_AND_DELETE, another file's map is merged
     * into the current one and that file is removed. Without it, a finished load of the current
     * file is adopted through switchCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.renteNix.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.renteNix.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge mode needs the file to be other than the current one and its map to be
                    // registered; otherwise nothing is merged and no broadcast is sent.
                    if (intent.getBooleanExtra("com.renteNix.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap audioCache = getCache(filename);
                            if (audioCache != null) {
                                if (audioCache != null) {
                                    audioCache.deleteCallback = deleteCallback;
                                    audioCache.listener = statusListener;
                                    // The loaded map takes in the current entries, becomes current
                                    // and is registered under currentFilename, which does not
                                    // change, so that name now maps to the merged map.
                                    if (audioCache != currentCache && currentCache != null) {
                                        audioCache.merge(currentCache);
                                    }
                                    currentCache = audioCache;
                                    AudioCacheService.registerCache(currentFilename, currentCache);
                                }
                                // getFileStreamPath resolves the name in the app's private files
                                // folder. The delete runs as a task and its result is not used.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onResult(boolean success) {

                                        }
                                    }).execute(path);
                                }
                                // Marking the name stops mergeAndDeleteCache from loading it
                                // again, and removing it from the registry drops the merged-away
                                // map.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        // The change stamp makes the next saveIfChanged write the merged map;
                        // LOADED carries the merged file's name.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Only a load of the current file is adopted, with merge, so entries made
                        // while it was loading are folded into the registered map. A LOADED for
                        // any other name is ignored.
                        if (filename.equals(currentFilename)) {
                            switchCache(filename, true);
                            if (filename.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.renteNix.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.renteNix.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.renteNix.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // In merge mode the name is marked so that it is not tried again. Otherwise an
                // error is sent only for the load in progress.
                String filename = intent.getStringExtra("com.renteNix.extra.FILENAME");
                if (intent.getBooleanExtra("com.renteNix.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.renteNix.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.renteNix.extra.FILENAME");
                // Errors in merge mode are not reported.
                if (!intent.getBooleanExtra("com.renteNix.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles reports from AudioCacheUpdater about downloads it recorded in a cache other than the
     * current one. SAVED always sends DOWNLOADED and the autoplay intent. Only a key that is still
     * pending takes one off activeDownloads, which at zero saves if changed and leaves the
     * foreground. CANCELLED sends nothing to the app.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.renteNix.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.renteNix.extra.KEY");
                if (key == null || key.length() <= 0) return;
                String path = intent.getStringExtra("com.renteNix.extra.PATH");

                boolean autoplay = intent.getBooleanExtra("com.renteNix.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.renteNix.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                boolean wasPending = isPending(key);
                if (wasPending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("com.renteNix.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.renteNix.extra.KEY");
                if (key == null || key.length() <= 0) return;

                boolean wasPending = isPending(key);
                if (wasPending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.renteNix.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.renteNix.extra.KEY");
                if (key == null || key.length() <= 0) return;

                boolean wasPending = isPending(key);
                // Unlike the CANCELLED branch, the key is removed whether or not it was pending;
                // wasPending was read before that.
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }
                if (wasPending) {
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Each helper sends a local broadcast with CATEGORY_DEFAULT, matching the category the
     * receivers here use in their filters.
     */
    private void broadcastDownloading(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.renteNix.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renteNix.extra.FROM_URI", fromUri);
        intent.putExtra("com.renteNix.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.renteNix.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renteNix.extra.FROM_URI", fromUri);
        intent.putExtra("com.renteNix.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.renteNix.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renteNix.extra.FROM_URI", fromUri);
        intent.putExtra("com.renteNix.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.renteNix.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renteNix.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.renteNix.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renteNix.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.renteNix.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renteNix.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.renteNix.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renteNix.extra.FROM_URI", fromUri);
        intent.putExtra("com.renteNix.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries no ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.renteNix.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renteNix.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Here FILE holds the key and ERROR_MESSAGE holds the text, while the downloader ERROR branch
     * puts its message in FILE.
     */
    final void broadcastErrorMessage(final String filename, final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.renteNix.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renteNix.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.renteNix.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Ignores empty names. apply writes the preference asynchronously, and later reads in this
     * process already see the new value.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(NOT_FOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * False for an empty name or a name that was never marked.
     */
    private static boolean isMarkedNotFound(final Context context, final String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean(NOT_FOUND_PREFIX + filename, false);
            }
        }
        return notFound;
    }
}
