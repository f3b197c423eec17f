/*
 * An IntentService that loads, expands and saves one session-wide playlist on its worker thread.
 * It reports progress in two ways: a status enum written to shared preferences on every change,
 * and local broadcasts for the loaded, not-loaded, expanded, saved and error outcomes. Load reads
 * a file through a PlaylistLoader and keeps the result only when it is fresh. Expand builds a new
 * playlist from the current one plus four string-array resources, and save writes the current
 * playlist through a loader built from it. Cancel intents are handled at once on the main thread.
 * They set a flag and mark the loader and expander cancelled, and the worker checks these after
 * each blocking step; the volatile fields carry that handoff between the threads.
 */
package com.renteNix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio594344_PlaylistManager extends IntentService
{
    public Audio594344_PlaylistManager()
    {
        // IntentService uses this name for the worker thread that runs onHandleIntent.
        super("Audio594344_PlaylistManager");
    }

    // Read and written from both the worker thread and the main thread.
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent on the main thread and read by the worker. No code here resets it, so
     * once true it stays true for this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last value stored in the preferences; sendErrorBroadcast and the not-loaded
     * broadcast read it so receivers learn the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, which runs before any intent is delivered; every broadcast goes
     * through it, so they stay inside the app process.
     */
    private LocalBroadcastManager broadcaster;

    // Shared across the whole session, so it is kept static.
    private static Playlist currentPlaylist;

    /**
     * Lets other classes in the package replace the session playlist; the load and expand paths
     * below write the same static field directly.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // savePlaylist also assigns the loader field, so the SAVING check leaves a loader that is
        // writing a file alone. A running or pending expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            // Cancel is caught here rather than in onHandleIntent because this runs on the main
            // thread right away, while the worker would only reach the intent after its current
            // item ends. Marking the loader and expander lets the worker see the cancellation when
            // its current call returns.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null)
                    expander.cancel();

                // The intent still goes to super below, so it is also queued for onHandleIntent,
                // where the cancel branch does nothing.
                stopSelf();
            }
        }

        // super queues the intent for the worker thread and returns the restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (86,400,000 ms) applies only when the extra is absent. A
                // value of 0 or less turns off the age check in loadPlaylist, which is what
                // createLoadIntent asks for.
                final long maxAgeMillisecs =
                        // 1 day
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                Playlist playlist = null;
                // A null or empty filename ends the request with ERROR_LOADING. The error
                // broadcast leaves out a null name and carries an empty one as is.
                if (filename != null && !"".equals(filename))
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                // Check whether this load has been cancelled from another thread, i.e. the UI
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled()))
                {
                    // A cancellation that arrived during the load wins even over a playlist that
                    // loaded, and that playlist is dropped.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                if (playlist != null)
                {
                    // Publish the loaded playlist and tell local listeners about it.

                    if (playlist != null)
                    {
                        Intent loadNotIntent = new Intent();
                        loadNotIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadNotIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sendBroadcast so a receiver calling getCurrentPlaylist gets
                        // this playlist.
                        currentPlaylist = playlist;
                        loadNotIntent.putExtra(EXTRA_FILENAME, filename);
                        loadNotIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.playlistId);
                        broadcaster.sendBroadcast(loadNotIntent);
                    }
                }
                else
                {
                    // A null playlist here covers not found, stale, failed or unreadable files.
                    // The status extra is whatever loadPlaylist set, so receivers can tell these
                    // apart; after a cancellation it is still LOADING.
                    Intent loadNotIntent = new Intent();
                    loadNotIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    loadNotIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadNotIntent.putExtra(EXTRA_STATUS, status.name());
                    loadNotIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(loadNotIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Expansion works on the session playlist, not on a file.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playListToExpand = Audio594344_PlaylistManager.getCurrentPlaylist();
                // Original id, reported if the expansion fails or is cancelled.
                String id = null;
                Playlist playListExpanded = null;
                if (playListToExpand != null)
                {
                    id = playListToExpand.playlistId;

                    // Ids of the string-array resources holding the new entries; each is 0 when
                    // its extra is missing.
                    int filesArrayResourceId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayResourceId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayResourceId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayResourceId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Save after expanding only when asked to and the filename is not empty
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this test, since "".equals(null) is false, so a save
                    // can still be requested; savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    boolean saveFile = false;
                    if (!"".equals(filename))
                    {
                        saveFile = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    }

                    // Checks the flag before building, so a cancel received before this intent
                    // started skips the work.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playListToExpand.playlistId);
                        return;
                    }
                    else if (playListToExpand != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // Make a new expander from this playlist's id and directory
                            expander = new Playlist.PlaylistExpander
                                    (playListToExpand.playlistId, playListToExpand.playlistSource);
                            if (expander != null)
                            {
                                // The arrays come from this service's resources and are passed to
                                // withEntries in the order files, titles, descriptions, types.
                                String[] files = res.getStringArray(filesArrayResourceId);
                                String[] titles = res.getStringArray(titlesArrayResourceId);
                                String[] descriptions = res.getStringArray(descriptionsArrayResourceId);
                                String[] types = res.getStringArray(trackTypesArrayResourceId);
                                expander.root = playListToExpand.root;
                                expander.base = playListToExpand.base;
                                expander.type = playListToExpand.type;
                                expander.source = playListToExpand.source;
                                playListExpanded = expander
                                        .withEntries(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Check whether this expansion has been cancelled from another thread, i.e. the UI
                    if (expander != null && expander.isCancelled())
                    {
                        // The expander can be cancelled during build by a cancel intent or by
                        // onDestroy. The error broadcast then carries the original playlist's id.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, id);
                        return;
                    }

                    if (playListExpanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the playlist as it was before expansion, not the
                        // expanded one.
                        AudioService.onPlaylistExpanded(playListToExpand);

                        if (playListExpanded != null)
                        {
                            // Publish the expanded playlist and tell local listeners about it.

                            Intent loadNotIntent = new Intent();
                            loadNotIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            loadNotIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers and a following
                            // ACTION_SAVE see the expanded playlist.
                            currentPlaylist = playListExpanded;
                            loadNotIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playListExpanded.playlistId);
                            broadcaster.sendBroadcast(loadNotIntent);
                        }
                        // The save runs after the expanded broadcast, so listeners may get
                        // PLAYLIST_EXPANDED followed by PLAYLIST_SAVED or ERROR. The status moves
                        // from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveFile)
                            savePlaylist(playListExpanded, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, id);
                    }
                }
                else
                {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Writes whatever playlist is current when this intent runs, which may be null;
                // savePlaylist reports that case as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playListToSave = Audio594344_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playListToSave, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh. Otherwise it returns null and the
     * status says why, except when the loader reports cancellation, where the status is left
     * unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The reference time is taken before the load runs, so the age is measured from
                // when the request started.
                long nowMillisecs = System.currentTimeMillis();
                loader.load(this, filename);

                // Cancellation returns null without touching the status and leaves LOADING in
                // place; onHandleIntent then sees isCancelled and sets CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed())
                {
                    // Cancelled or failed: no playlist
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // Example: with a limit of 86,400,000 and a file modified 90,000,000 ms before
                // nowMillisecs, the age exceeds the limit, so the status is STALE and null is
                // returned. A negative age, meaning a modification time after now, also counts as
                // stale.
                long age = nowMillisecs - loader.lastModified;
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                    setStatus(PlaylistStatus.STALE);
                else
                {
                    playlist = loader.build(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only about fresh playlists that were built.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first for a missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Success sets SAVED and sends the saved broadcast. Every other outcome, such as a null
     * playlist, a null or empty name, or an IOException from save, falls through to ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Reusing the loader field is why onDestroy checks for SAVING before cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    private void setStatus(PlaylistStatus status)
    {
        // Every status change updates both the field and the preference, so getStatus callers with
        // their own context read the same value.
        this.status = status;
        writeStatusPref(PREF_PLAYLIST_MANAGER_STATUS_KEY, status);
    }

    private void writeStatusPref(String key, PlaylistStatus status)
    {
        // Mode 0 is Context.MODE_PRIVATE. commit writes synchronously, so the value is on disk
        // when setStatus returns.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE_NAME, 0);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. Enum.valueOf throws
     * IllegalArgumentException for a string that is not a constant name; setStatus only stores
     * names from status.name().
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // The last status written to the shared preferences, so that callers outside the
        // service can see what its long-running tasks are doing.

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences(SHARED_PREFS_FILE_NAME, 0);
        if (prefs != null && prefs.contains(PREF_PLAYLIST_MANAGER_STATUS_KEY))
        {
            String statusName =
                    prefs.getString(PREF_PLAYLIST_MANAGER_STATUS_KEY,
                            PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the stored status, not the live field, so they report the last value
     * written even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit intent for this service. A max age of 0 turns off the freshness check, so
     * a file of any age loads.
     */
    static Intent createLoadIntent(Context context, String defaultFilename)
    {
        Intent loadIntent = new Intent(ACTION_LOAD,
                null, context, Audio594344_PlaylistManager.class);

        loadIntent.putExtra(Audio594344_PlaylistManager.EXTRA_FILENAME, defaultFilename);

        loadIntent.putExtra(Audio594344_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                0L);

        return loadIntent;
    }

    // Broadcasts

    private void sendSavedBroadcast(String filename)
    {
        Intent notIntent = new Intent();
        notIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        notIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(notIntent);
    }

    /**
     * The status extra is read from the field when this is called, so callers set the status
     * first. The filename and id extras are added only when they are non-null, so receivers must
     * handle their absence.
     */
    private void sendErrorBroadcast(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Key under which setStatus stores the status name in the preferences file named below.
     */
    public static final String PREF_PLAYLIST_MANAGER_STATUS_KEY = "STATUS";

    private static final String SHARED_PREFS_FILE_NAME = "com.renteNix.Audio594344.PlaylistManager";

    /**
     * Returns the common prefix of the action and broadcast strings; the extra keys below use a
     * different prefix without the Audio594344 segment.
     */
    public static String getActionPrefix()
    {
        return "com.renteNix.Audio594344.PlaylistManager.";
    }
    
    public static final String ACTION_LOAD = "com.renteNix.Audio594344.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.renteNix.Audio594344.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.renteNix.Audio594344.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.renteNix.Audio594344.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.renteNix.Audio594344.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.renteNix.Audio594344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.renteNix.Audio594344.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.renteNix.Audio594344.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.renteNix.Audio594344.PlaylistManager.broadcast.ERROR";

    /**
     * EXTRA_FILENAME, EXTRA_PLAYLIST_ID and EXTRA_STATUS serve both incoming requests and outgoing
     * broadcasts, so receivers read them with these same keys.
     */
    public static final String EXTRA_FILENAME = "com.renteNix.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.renteNix.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.renteNix.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.renteNix.PlaylistManager.extra.STATUS";

    /**
     * Keys for the resource ids and the save flag that only ACTION_EXPAND reads.
     */
    public static final String EXTRA_FILES_RES_ID = "com.renteNix.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.renteNix.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renteNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.renteNix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renteNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
