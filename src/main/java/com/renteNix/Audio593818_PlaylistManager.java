/*
 * onStartCommand runs on the main thread and acts only on CANCEL, while onHandleIntent runs queued
 * requests one at a time on a worker thread. The volatile loader, expander, status and cancelled
 * fields carry state between those threads. The static pendingPlaylist is shared with the screen:
 * it must hold a skeleton before EXPAND and the playlist to write before SAVE, and it receives the
 * loaded or expanded playlist before each success broadcast. Every status change goes through
 * setStatus, which also stores it so the static getters can read it from elsewhere.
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

/**
 * Loads, expands and saves the playlist of Audio593818, as the other screens' playlist managers
 * do for theirs. LOAD reads the FILENAME file (not older than MAX_AGE_MILLISECS, one day by
 * default); EXPAND builds the pending playlist from the *_RES_ID arrays, fetching remote
 * playlists, and saves it when SAVE_AFTER_EXPANDING is set; SAVE writes the pending playlist;
 * CANCEL stops the running request. Results are local broadcasts; the status is kept in shared
 * preferences.
 */
public class Audio593818_PlaylistManager extends IntentService {
  private static final String PREFIX = "com.renteNix.Audio593818.PlaylistManager.";
  private static final String ACTION_LOAD = PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
  private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
  private static final String EXTRA_FILENAME = "com.renteNix.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = "com.renteNix.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.renteNix.PlaylistManager.extra.STATUS";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.renteNix.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renteNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_FILES_RES_ID = "com.renteNix.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.renteNix.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renteNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renteNix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000. This fits in an int before it
   * widens to long.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
  private static final String PREFS_NAME = "com.renteNix.Audio593818.PlaylistManager";
  private static final String STATUS = "STATUS";

  /** The playlist handed between the screen and this service. */
  private static Playlist pendingPlaylist;

  /**
   * These are volatile because onStartCommand and onDestroy read or write them on the main thread
   * while onHandleIntent changes them on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * CANCEL sets this and nothing in this class clears it, so it holds for every later request this
   * instance handles.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;

  public Audio593818_PlaylistManager() {
    super("Audio593818_PlaylistManager");
  }

  static void setPendingPlaylist(Playlist playlist) {
    pendingPlaylist = playlist;
  }

  static Playlist getPendingPlaylist() {
    return pendingPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // a save in progress is left to finish
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    }
    // The expander is cancelled whatever the status is.
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /** CANCEL acts here, on the main thread, while an earlier request may still be running. */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent still goes to super and so is queued as well. onHandleIntent has no branch
    // for it and ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // The age limit is one day when the extra is absent. A value of 0 or less turns the check
      // off in loadPlaylist.
      long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist loaded = loadPlaylist(filename, maxAge);
      // Cancellation wins even if the file was read. A load that finished just as CANCEL arrived
      // reports CANCELLED_LOADING, overwriting FRESH.
      if (cancelled || (loader != null && loader.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
      } else if (loaded != null) {
        // set before the broadcast, so that receivers find the new playlist
        setPendingPlaylist(loaded);
        Intent result = new Intent(BROADCAST_PLAYLIST_LOADED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_PLAYLIST_ID, loaded.playlistId);
        broadcaster.sendBroadcast(result);
      } else {
        Intent result = new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        result.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(result);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // EXPAND needs a skeleton set beforehand through setPendingPlaylist. Without one it fails at
      // once.
      Playlist skeleton = getPendingPlaylist();
      if (skeleton == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // saveAfter is false for an empty filename. A missing filename still passes this test, and
      // savePlaylist then ends with ERROR_SAVING.
      boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      Playlist expanded = null;
      // If a CANCEL has already been seen, building is skipped and expanded stays null.
      if (!cancelled) {
        Resources res = getResources();
        // The expander is stored in the field before build runs, so a CANCEL that arrives during
        // the build can reach it.
        expander = new Playlist.PlaylistExpander(skeleton.playlistId, skeleton.playlistSource);
        expanded = expander.withEntries(
            res.getStringArray(intent.getIntExtra(EXTRA_FILES_RES_ID, 0)),
            res.getStringArray(intent.getIntExtra(EXTRA_TITLES_RES_ID, 0)),
            res.getStringArray(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0)),
            res.getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0))).build();
      }
      // Thanks to the short-circuit, expander is used only when cancelled is false, which means it
      // was just created above.
      if (cancelled || expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, skeleton.playlistId);
      } else if (expanded != null) {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService hears about the skeleton before it is replaced as the pending playlist. The
        // broadcast comes after the replacement.
        AudioService.onPlaylistExpanded(skeleton);
        setPendingPlaylist(expanded);
        Intent result = new Intent(BROADCAST_PLAYLIST_EXPANDED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_PLAYLIST_ID, expanded.playlistId);
        broadcaster.sendBroadcast(result);
        // Saving follows the broadcast, so the status moves from EXPANDED to SAVING and then to
        // SAVED or ERROR_SAVING.
        if (saveAfter) {
          savePlaylist(expanded, filename);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, skeleton.playlistId);
      }
    } else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      // Writes whatever playlist is pending. With none, or with no filename, it reports
      // ERROR_SAVING.
      savePlaylist(getPendingPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
    }
  }

  /** The playlist of the file, or null with the status set to STALE, NOT_FOUND or ERROR_LOADING. */
  private Playlist loadPlaylist(String filename, long maxAge) {
    // Storing the new loader in the field lets onStartCommand and onDestroy cancel this load.
    loader = new Playlist.PlaylistLoader();
    try {
      // The clock is read before loading, so the time the load takes does not count toward the
      // file's age.
      long now = System.currentTimeMillis();
      loader.load(this, filename);
      // A cancelled load returns null with no status change. The caller then sees the cancelled
      // loader and sets CANCELLED_LOADING.
      if (loader.isCancelled() || loader.hasFailed()) {
        if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
      }
      long age = now - loader.lastModified;
      // The age check is skipped when maxAge is 0 or less. A file modified after now has a
      // negative age and counts as stale. Example: with maxAge 86,400,000, a file last modified
      // 90,000,000 ms ago gives STALE.
      if (maxAge > 0 && (age < 0 || age > maxAge)) {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      Playlist playlist = loader.build(this);
      setStatus(PlaylistStatus.FRESH);
      // AudioService is told about the playlist before the caller broadcasts it.
      AudioService.onPlaylistLoaded(playlist);
      return playlist;
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return null;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // The save runs through a new loader in the shared field. onDestroy does not cancel that
      // loader while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent saved = new Intent(BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(saved);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Reached on a null playlist, a null or empty filename, or an IOException. The error broadcast
    // carries the filename when there is one.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    // commit writes synchronously, so getStatus called elsewhere sees the new value once this
    // returns.
    getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(STATUS, newStatus.name()).commit();
  }

  private void broadcastError(String filename, String playlistId) {
    Intent error = new Intent(BROADCAST_ERROR);
    error.addCategory(Intent.CATEGORY_DEFAULT);
    // The status extra is whatever setStatus stored last, so callers set the status before calling
    // this.
    error.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      error.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(error);
  }

  static PlaylistStatus getStatus(ContextWrapper ctx) {
    SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    // Gives UNKNOWN when nothing has been stored yet.
    return PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
  }

  static boolean isExpanding(ContextWrapper ctx) {
    return getStatus(ctx) == PlaylistStatus.EXPANDING;
  }

  /** Loading or expanding. */
  static boolean isActive(ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /** Saving or expanding. */
  static boolean isWorking(ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /** A LOAD request with no age limit. */
  static Intent createLoadIntent(Context ctx, String filename) {
    Intent load = new Intent(ACTION_LOAD, null, ctx, Audio593818_PlaylistManager.class);
    load.putExtra(EXTRA_FILENAME, filename);
    // A value of 0 fails the maxAge > 0 test in loadPlaylist, so the file is used whatever its
    // age.
    load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return load;
  }

  static String getPrefix() {
    return PREFIX;
  }
}
