/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through in-process local broadcasts. A load reads a saved playlist
 * file, rejects it when it is older than a maximum age, and stores the result in a static current
 * playlist. An expand builds a new playlist from string-array resources around that current
 * playlist and can save it; a save writes the current playlist to a file. Each step records a
 * status both in a volatile field and in private shared preferences, so static helpers can query
 * progress from other components. Cancellation arrives through onStartCommand on the main thread
 * and sets flags that the worker checks.
 */
package com.renteNix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio594341_PlaylistManager
    extends IntentService
{
        /**
         * Held statically so it outlives this service instance: an expand or save request acts on
         * whatever the last successful load or expand left here, and package callers can read or
         * replace it through the accessors below. It starts null, which makes an expand report
         * ERROR_EXPANDING.
         */
        private static Playlist currentPlaylist;

        /**
         * Written on the main thread by onStartCommand and read on the worker thread in
         * onHandleIntent, hence volatile. It is never reset to false, so once set it affects every
         * later request this instance handles.
         */
        private volatile boolean cancelled;
        /**
         * Last status passed to setStatus; broadcastError and the not-loaded broadcast send its
         * name, and onDestroy reads it to spare a save in progress.
         */
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
        /**
         * Reassigned by both loadPlaylist and savePlaylist, so it refers to the most recent load
         * or save; onStartCommand and onDestroy cancel through it.
         */
        private volatile Playlist.PlaylistLoader playlistLoader;
        /**
         * Created for each expand request and kept afterwards; the load branch also checks its
         * cancelled flag.
         */
        private volatile Playlist.PlaylistExpander playlistExpander;
        /**
         * Obtained in onCreate; all outcome broadcasts go through it, so they reach only receivers
         * registered in this process.
         */
        private android.support.v4.content.LocalBroadcastManager broadcaster;

        static void setCurrentPlaylist(Playlist playlist)
        {
                currentPlaylist = playlist;
        }
        static Playlist getCurrentPlaylist()
        {
                return currentPlaylist;
        }
        public Audio594341_PlaylistManager()
        {
                // The name labels the IntentService worker thread.
                super("Audio594341_PlaylistManager");
        }
        @Override
        public void onCreate()
        {
                super.onCreate();
                // Must be set before any intent is handled, since every broadcast path
                // dereferences it; onCreate runs before the first onStartCommand.
                broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        }
        @Override
        public void onDestroy()
        {
                // A running save is left alone so a file write is not cut off when the service
                // stops; only a pending or running load is marked cancelled.
                if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
                        playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                // The expander is cancelled whatever the current status is.
                if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
                        playlistExpander.cancel();
                super.onDestroy();
        }
        @Override
        public int onStartCommand(Intent intent, int flags, int startId)
        {
                // Runs on the main thread before the intent reaches the worker queue, so a cancel
                // takes effect while an earlier request is still being handled. Setting the loader
                // state and calling cancel() let a running load or expand see the request; the
                // cancelled flag covers a request that has not yet created its loader or expander.
                if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
                {
                        cancelled = true;
                        if (playlistLoader != null)
                                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                        if (playlistExpander != null)
                                playlistExpander.cancel();
                        // Once cancellation is flagged the service asks to stop; onDestroy then
                        // repeats the cancellation for anything still pending or running.
                        stopSelf();
                }
                // The cancel intent is still passed to super, so it is queued and later reaches
                // onHandleIntent, which ignores it.
                return super.onStartCommand(intent, flags, startId);
        }

        @Override
        protected void onHandleIntent(Intent intent)
        {
                // A null intent carries no action, so nothing is done and no status changes.
                if (intent == null)
                        return;
                String action = intent.getAction();

                if (ACTION_LOAD.equals(action))
                {
                        setStatus(PlaylistStatus.LOADING);
                        String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                        // Without the extra the limit is 24 hours; createLoadIntent passes 0,
                        // which turns off the age check in loadPlaylist.
                        long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);

                        // An empty or missing name fails at once; broadcastError then adds a
                        // filename extra only when the name was empty rather than null.
                        if (playlistFilename == null || "".equals(playlistFilename))
                        {
                                setStatus(PlaylistStatus.ERROR_LOADING);
                                broadcastError(playlistFilename, null);
                        }
                        else
                        {
                                Playlist playlist = loadPlaylist(playlistFilename, maxAgeMilliSecs);
                                // Cancellation is checked after loading returns and takes
                                // precedence over the result, so a playlist built just before a
                                // cancel is discarded and currentPlaylist is left unchanged.
                                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                                {
                                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                                        broadcastError(playlistFilename, null);
                                }
                                else if (playlist != null)
                                {
                                        if (playlist != null)
                                        {
                                                Intent broadcast = new Intent();
                                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                                // The current playlist is replaced only by a
                                                // successful, uncancelled load.
                                                currentPlaylist = playlist;
                                                broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                                                broadcaster.sendBroadcast(broadcast);
                                        }
                                }
                                else
                                {
                                        // Reached when loadPlaylist returns null without
                                        // cancellation; the status extra tells receivers why, such
                                        // as STALE, NOT_FOUND or ERROR_LOADING as set by
                                        // loadPlaylist.
                                        Intent broadcast = new Intent();
                                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                        broadcast.putExtra(EXTRA_STATUS, status.name());
                                        broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                                        broadcaster.sendBroadcast(broadcast);
                                }
                        }
                }

                else if (ACTION_EXPAND.equals(action))
                {
                        setStatus(PlaylistStatus.EXPANDING);
                        Playlist expandedPlaylist = null;
                        // Read once into a local so the rest of the branch works on one playlist
                        // even if the static field is replaced meanwhile.
                        Playlist playlistToExpand = currentPlaylist;
                        if (playlistToExpand == null)
                        {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, null);
                                return;
                        }
                        String playlistId = playlistToExpand.playlistId;
                        // Each resource id defaults to 0 when its extra is missing.
                        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        String saveExpandedAsFilename = intent.getStringExtra(EXTRA_FILENAME);
                        // An empty target filename turns saving off outright. A null one keeps the
                        // extra's value, and if that value is true, savePlaylist later reports
                        // ERROR_SAVING and broadcasts an error.
                        boolean saveAfterExpanding = ("".equals(saveExpandedAsFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                        // A cancel that arrived before this request started stops the request
                        // here, before any resources are read.
                        if (cancelled)
                        {
                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                broadcastError(null, playlistToExpand.playlistId);
                                return;
                        }
                        else if (playlistToExpand != null)
                        {
                                Resources res = getResources();
                                if (res != null)
                                {
                                        String []files = null;
                                        String []titles = null;
                                        String []descriptions = null;
                                        String []trackTypes = null;
                                        // The expander starts from the source playlist's id and
                                        // source; its title, description, author and creation time
                                        // are copied below so the expanded playlist keeps them.
                                        playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.playlistId, playlistToExpand.playlistSource);
                                        if (playlistExpander != null)
                                        {
                                                // The four arrays are read from the ids in the
                                                // intent and handed together to withEntries before
                                                // build().
                                                files = res.getStringArray(filesResId);
                                                titles = res.getStringArray(titlesResId);
                                                descriptions = res.getStringArray(descriptionsResId);
                                                trackTypes = res.getStringArray(trackTypesResId);

                                                //  Carry the playlist's own properties over to the expanded playlist:
                                                playlistExpander.title = playlistToExpand.title;
                                                playlistExpander.description = playlistToExpand.description;
                                                playlistExpander.author = playlistToExpand.author;
                                                playlistExpander.created = playlistToExpand.created;
                                                expandedPlaylist = playlistExpander.withEntries(files, titles, descriptions, trackTypes).build();
                                        }
                                }
                        }
                        // Checked before the result, so a cancel during expansion reports
                        // CANCELLED_EXPANDING even when a playlist was built.
                        if (playlistExpander != null && playlistExpander.isCancelled())
                        {
                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                broadcastError(null, playlistId);
                        }
                        else if (expandedPlaylist != null)
                        {
                                setStatus(PlaylistStatus.EXPANDED);
                                // AudioService is told about the playlist as it was before
                                // expansion, and only afterwards does currentPlaylist become the
                                // expanded one.
                                AudioService.onPlaylistExpanded(playlistToExpand);
                                if (expandedPlaylist != null)
                                {
                                        Intent broadcast = new Intent();
                                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                        currentPlaylist = expandedPlaylist;
                                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                                        broadcaster.sendBroadcast(broadcast);
                                }
                                // Saving runs after the expanded broadcast on the same worker
                                // thread, so receivers learn of the expansion before the save
                                // outcome; status moves from EXPANDED to SAVING, then to SAVED or
                                // ERROR_SAVING.
                                if (saveAfterExpanding)
                                        savePlaylist(expandedPlaylist, saveExpandedAsFilename);
                        }
                        else
                        {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, playlistId);
                        }
                }

                else if (ACTION_SAVE.equals(action))
                {
                        // Status is SAVING from here; savePlaylist sets it again, or reports
                        // ERROR_SAVING if there is no current playlist or no filename.
                        setStatus(PlaylistStatus.SAVING);
                        String saveExpandedAsFilename = intent.getStringExtra(EXTRA_FILENAME);
                        savePlaylist(currentPlaylist, saveExpandedAsFilename);
                }

                else if (ACTION_CANCEL.equals(action))
                {
                        //  Cancelling is handled in onStartCommand().
                }
        }
        /**
         * Returns a built playlist only when the file loads, was not cancelled, did not fail and
         * is fresh enough; every other outcome returns null and leaves its reason in status. A new
         * loader replaces the field on each call, so onStartCommand and onDestroy cancel this
         * load.
         */
        private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliSecs)
        {
                Playlist playlist = null;
                playlistLoader = new Playlist.PlaylistLoader();
                if (playlistLoader != null)
                {
                        try
                        {
                                // The clock is read before the file is loaded, so age is measured
                                // from the time of the request, not from when loading ended.
                                long now = System.currentTimeMillis();
                                playlistLoader.load(this, playlistFilename);
                                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                                {
                                        //  The saved playlist is stale if it is older than the maximum age:
                                        long playlistAge = (now - playlistLoader.lastModified);
                                        // A max age of 0 or less skips the check. Example: with
                                        // the default 86400000 and a file modified 90000000 ms
                                        // before now, the age of 90000000 exceeds the limit, so
                                        // the status is STALE and no playlist is returned. A
                                        // negative age, from a modification time later than now,
                                        // also counts as stale.
                                        if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs))
                                                setStatus(PlaylistStatus.STALE);
                                        else
                                        {
                                                playlist = playlistLoader.build(this);
                                                setStatus(PlaylistStatus.FRESH);
                                                // AudioService is notified of the new playlist
                                                // before onHandleIntent publishes it as current.
                                                AudioService.onPlaylistLoaded(playlist);
                                        }
                                }
                                else if (playlistLoader.hasFailed())
                                        setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                        catch (FileNotFoundException fnf)
                        {
                                // FileNotFoundException is a subclass of IOException, so this
                                // clause must come first for NOT_FOUND to be reported instead of
                                // ERROR_LOADING.
                                setStatus(PlaylistStatus.NOT_FOUND);
                        }
                        catch (IOException e)
                        {
                                e.printStackTrace();
                                setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                }
                return playlist;
        }
        /**
         * Writes the playlist through a loader that wraps it, then broadcasts either a saved
         * notice or an error carrying the filename; invalid arguments and write failures both end
         * at broadcastError.
         */
        private void savePlaylist(Playlist playlistToSave, String saveAsFilename)
        {
                if (playlistToSave == null || saveAsFilename == null || "".equals(saveAsFilename))
                        setStatus(PlaylistStatus.ERROR_SAVING);
                else
                {
                        setStatus(PlaylistStatus.SAVING);
                        // Assigned to the field so onDestroy finds it; with status SAVING,
                        // onDestroy will not cancel it.
                        playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
                        if (playlistLoader != null)
                        {
                                try
                                {
                                        playlistLoader.save(this, saveAsFilename);
                                        setStatus(PlaylistStatus.SAVED);
                                        broadcastSaved(saveAsFilename);
                                        //  Do not fall through to broadcastError() - return now.
                                        return;
                                }
                                catch (IOException io)
                                {
                                        io.printStackTrace();
                                        setStatus(PlaylistStatus.ERROR_SAVING);
                                }
                        }
                        else
                                return;
                }
                broadcastError(saveAsFilename, null);
        }
        /**
         * Each status change goes to the field and to preferences together, so readStatus in
         * another component sees the same value.
         */
        private void setStatus(PlaylistStatus status)
        {
                this.status = status;
                putStatus(STATUS, status);
        }
        private void putStatus(String statusKey, PlaylistStatus status)
        {
                // The same preferences name appears in readStatus; the two must match for the
                // static helpers to see what this service writes.
                SharedPreferences settings = getSharedPreferences("com.renteNix.Audio594341.PlaylistManager", Context.MODE_PRIVATE);
                if (settings != null)
                {
                        SharedPreferences.Editor settingsEditor = settings.edit();
                        if (settingsEditor != null)
                        {
                                settingsEditor.putString(statusKey, status.name()); // Set the current playlist status, permanently.
                                // commit() writes synchronously on the worker thread, so the
                                // stored status is persisted before the next step runs.
                                settingsEditor.commit();
                        }
                }
        }
        /**
         * Works without a running service by reading the last status persisted by putStatus; a
         * missing key gives UNKNOWN. The stored value survives the process, so a status left
         * mid-operation, such as LOADING, is reported until the next setStatus.
         */
        static PlaylistStatus readStatus(ContextWrapper ctx)
        {
                PlaylistStatus status = PlaylistStatus.UNKNOWN;
                SharedPreferences settings = ctx.getSharedPreferences("com.renteNix.Audio594341.PlaylistManager", Context.MODE_PRIVATE);
                if (settings != null && settings.contains(STATUS))
                        status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
                return status;
        }
        static boolean isExpanding(ContextWrapper ctx)
        {
                return readStatus(ctx) == PlaylistStatus.EXPANDING;
        }
        /**
         * EXPANDING counts as busy loading, alongside LOADING itself.
         */
        static boolean isBusyLoading(ContextWrapper ctx)
        {
                PlaylistStatus playlistStatus = readStatus(ctx);
                return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
        }
        /**
         * EXPANDING also counts as busy saving, since an expand request can end in savePlaylist.
         */
        static boolean isBusySaving(ContextWrapper ctx)
        {
                PlaylistStatus playlistStatus = readStatus(ctx);
                return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
        }
        /**
         * Creates an intent that starts this service to load a playlist.
         * @see IntentService
         */
        static Intent createLoadIntent(Context ctx, String playlistFilename)
        {
                // The intent names this class explicitly, so onHandleIntent receives it with
                // ACTION_LOAD.
                Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio594341_PlaylistManager.class);
                intent.putExtra(EXTRA_FILENAME, playlistFilename);
                intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   //  Set zero age so the current playlist will be returned regardless of age.
                return intent;
        }
        private void broadcastSaved(String saveAsFilename)
        {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, saveAsFilename);
                broadcaster.sendBroadcast(broadcast);
        }
        /**
         * Used for every failure and cancellation; receivers read the status extra to tell them
         * apart, and the filename and playlist id extras are added only when known.
         */
        private void broadcastError(String lastKnownFilename, String lastKnownPlaylistId)
        {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_ERROR);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Sends the status from the most recent setStatus call, so callers set the status
                // before broadcasting.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                if (lastKnownFilename != null)
                        broadcast.putExtra(EXTRA_FILENAME, lastKnownFilename);
                if (lastKnownPlaylistId != null)
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, lastKnownPlaylistId);
                broadcaster.sendBroadcast(broadcast);
        }
        
        //  Start of constants block  ////////////////////////////////////////////////////////
        //  Intent actions:
        //  Accept requests to:
        public final static String ACTION_CANCEL = "com.renteNix.Audio594341.PlaylistManager.action.CANCEL";
        /**
         * Only the cancel action is public; loading is reachable from outside through
         * createLoadIntent.
         */
        private final static String ACTION_EXPAND = "com.renteNix.Audio594341.PlaylistManager.action.EXPAND";
        private final static String ACTION_LOAD = "com.renteNix.Audio594341.PlaylistManager.action.LOAD";
        private final static String ACTION_SAVE = "com.renteNix.Audio594341.PlaylistManager.action.SAVE";
        //  Make announcements when:
        public final static String BROADCAST_ERROR = "com.renteNix.Audio594341.PlaylistManager.broadcast.ERROR";
        private final static String BROADCAST_PLAYLIST_EXPANDED = "com.renteNix.Audio594341.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        private final static String BROADCAST_PLAYLIST_LOADED = "com.renteNix.Audio594341.PlaylistManager.broadcast.PLAYLIST_LOADED";
        private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.renteNix.Audio594341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        private final static String BROADCAST_PLAYLIST_SAVED = "com.renteNix.Audio594341.PlaylistManager.broadcast.PLAYLIST_SAVED";
        //  Supply arguments for:
        public final static String EXTRA_STATUS = "com.renteNix.PlaylistManager.extra.STATUS";
        private final static String EXTRA_FILENAME = "com.renteNix.PlaylistManager.extra.FILENAME";
        private final static String EXTRA_FILES_RES_ID = "com.renteNix.PlaylistManager.extra.FILES_RES_ID";
        private final static String EXTRA_TITLES_RES_ID = "com.renteNix.PlaylistManager.extra.TITLES_RES_ID";
        private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.renteNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        private final static String EXTRA_TRACK_TYPES_RES_ID = "com.renteNix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        private final static String EXTRA_MAX_AGE_MILLISECS = "com.renteNix.PlaylistManager.extra.MAX_AGE_MILLISECS";
        private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.renteNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        private final static String EXTRA_PLAYLIST_ID = "com.renteNix.PlaylistManager.extra.PLAYLIST_ID";
        /**
         * Preferences key under which setStatus stores the status name.
         */
        private final static String STATUS = "STATUS";
        private final static int PLAYLIST_MAX_AGE_MILLISECS = 86400000;  //  1000 * 60 * 60 * 24 = 24 hours
        //  End of constants block  //////////////////////////////////////////////////////////

        public static String getActionPrefix()
        {
                // Shared by every action and broadcast string above but not by the extra keys,
                // which use a shorter prefix.
                return "com.renteNix.Audio594341.PlaylistManager.";
        }
}
