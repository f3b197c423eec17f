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
 * Helper service to load, expand and save playlists.
 * If an intent is set to action ACTION_LOAD, the playlist manager service loads the playlist
 * specified in the OPT_PARAM_FILENAME extra and broadcasts SINGLE_PLAYLIST_LOADED_BROADCAST,
 * or FAILED_TO_LOAD_PLAYLIST_BROADCAST if no playlist could be loaded.
 * An optional extra -
 * OPT_PARAM_MAX_AGE_MILLISECS - sets the maximum age of interest for the playlist. If the playlist
 * file is older than this age, the playlist is treated as stale and not loaded.
 * The default value is 24 hours.
 * 
 * If an intent is set to ACTION_EXPAND, the current playlist is expanded with the entries
 * read from the string array resources passed in the *_RES_ID extras.
 * 
 * If an intent is set to ACTION_SAVE, the playlist manager service saves the current playlist
 * to the file specified in the OPT_PARAM_FILENAME extra.
 */
public class Audio594339_PlaylistManager extends IntentService
{
  /**
   * Broadcast action: signals that the playlist manager service loaded a playlist
   */
  private static final String SINGLE_PLAYLIST_LOADED_BROADCAST = "com.renteNix.Audio594339.PlaylistManager.broadcast.PLAYLIST_LOADED";
  
  /**
   * Broadcast action: signals that the playlist manager service saved a playlist
   */
  private static final String SINGLE_PLAYLIST_SAVED_BROADCAST = "com.renteNix.Audio594339.PlaylistManager.broadcast.PLAYLIST_SAVED";

  /**
   * Broadcast action: signals that the playlist manager service expanded a playlist
   */
  private static final String SINGLE_PLAYLIST_EXPANDED_BROADCAST = "com.renteNix.Audio594339.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  /**
   * Broadcast action: signals that the playlist manager service could not load a playlist
   */
  private static final String FAILED_TO_LOAD_PLAYLIST_BROADCAST = "com.renteNix.Audio594339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  /**
   * Broadcast action: signals that the playlist manager service encountered an error
   */
  private static final String CONFIGURATION_ERROR_BROADCAST = "com.renteNix.Audio594339.PlaylistManager.broadcast.ERROR";
  
  /**
   * String extra that contains the name of the file to load or save
   */
  private static final String OPT_PARAM_FILENAME = "com.renteNix.PlaylistManager.extra.FILENAME";

  /**
   * String extra that contains the id of the playlist a broadcast is about
   */
  private static final String OPT_PARAM_PLAYLIST_ID = "com.renteNix.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * String extra that contains the name of the status of the playlist manager when the operation requested could not be executed
   * @see PlaylistStatus
   */
  private static final String OPT_PARAM_STATUS = "com.renteNix.PlaylistManager.extra.STATUS";

  /**
   * Action: load the playlist file named in OPT_PARAM_FILENAME
   */
  private static final String ACTION_LOAD = "com.renteNix.Audio594339.PlaylistManager.action.LOAD";
  
  /**
   * Action: expand the current playlist with the entries from the string array
   * resources passed in the *_RES_ID extras
   */
  private static final String ACTION_EXPAND = "com.renteNix.Audio594339.PlaylistManager.action.EXPAND";
  
  /**
   * Boolean extra for ACTION_EXPAND: save the expanded playlist to the file named in
   * OPT_PARAM_FILENAME after expanding
   */
  private static final String OPT_PARAM_SAVE_AFTER_EXPANDING = "com.renteNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Action: save the current playlist to the file named in OPT_PARAM_FILENAME
   */
  private static final String ACTION_SAVE = "com.renteNix.Audio594339.PlaylistManager.action.SAVE";
  
  /**
   * Cancel the current operation ie; the loading or saving of the 
   * playlist file, or the expansion of the playlist entries
   */
  private static final String ACTION_CANCEL = "com.renteNix.Audio594339.PlaylistManager.action.CANCEL";

  /**
   * Optional millisecond extra for LOAD Action that specifies the maximum age of the
   * playlist file
   */
  private static final String OPT_PARAM_MAX_AGE_MILLISECS = "com.renteNix.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * Default value for OPT_PARAM_MAX_AGE_MILLISECS if it is not specified (one day)
   */
  private static final long AUTOSAVE_EXPIRY_IN_MILLISEC = 1000 * 60 * 60 * 24;

  /**
   * Resource id extra for ACTION_EXPAND that specifies the titles of
   * the playlist entries that are being expanded
   */
  private static final String PARAM_TITLES_RES_ID = "com.renteNix.PlaylistManager.extra.TITLES_RES_ID";
  
  /**
   * Resource id extra for ACTION_EXPAND that specifies the descriptions of
   * the playlist entries that are being expanded
   */
  private static final String PARAM_DESCRIPTIONS_RES_ID = "com.renteNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  
  /**
   * Resource id extra for ACTION_EXPAND that specifies the source files
   * of the playlist entries that are being expanded
   */
  private static final String PARAM_FILES_RES_ID = "com.renteNix.PlaylistManager.extra.FILES_RES_ID";
  
  /**
   * Resource id extra for ACTION_EXPAND that specifies the track types of
   * the playlist entries that are being expanded
   */
  private static final String PARAM_TRACK_TYPES_RES_ID = "com.renteNix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  
  /**
   * Volatile because onStartCommand and onDestroy read it on the main thread while onHandleIntent
   * writes it on the worker thread. Broadcasts report this field; setStatus also mirrors it into
   * shared preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /** The current playlist */
  private static Playlist currentPlaylist = null;
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /** Get the playlist manager's current playlist */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Volatile because ACTION_CANCEL and onDestroy reach these on the main thread while
   * onHandleIntent uses them on the worker thread. They are replaced per operation and never
   * cleared, so they can hold the serializer or expander of an earlier intent.
   */
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistExpander expander = null;
  /**
   * Only ever set to true, so once a CANCEL arrives it stays set for the rest of this service
   * instance.
   */
  private volatile boolean cancelled = false;
  
  private LocalBroadcastManager broadcaster;
  
  public Audio594339_PlaylistManager()
  {
    super("Audio594339_PlaylistManager");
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
    if (status != PlaylistStatus.SAVING) 
    {
      // don't interrupt a save in progress
      if (loader != null && (loader.isLoading() || loader.isSaving()))
      {
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
    }
  
    if (expander != null && (expander.isRunning() || expander.isPending()))
    {
      expander.cancel();
    }

    super.onDestroy();
  }
  
  /**
   * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
   * intent is still running in onHandleIntent instead of waiting behind it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();

      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;
        if (loader != null)
        {
          loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null)
        {
          expander.cancel();
        }
        // stopSelf() without a start id stops the service even with intents still queued.
        // onDestroy then runs, and the queued intents are dropped unhandled.
        stopSelf();
      }
    }
    // The CANCEL intent is still queued through super; onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
  
  /**
   * Runs on the single IntentService worker thread, one intent at a time.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) 
      {
        // Set first so isLoadingOrExpanding callers see LOADING for the whole load.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(OPT_PARAM_FILENAME);        
        // Defaults to one day. createLoadIntent passes 0, which turns off the age check.
        final long maxExpirationInMilliseconds = intent.getLongExtra(OPT_PARAM_MAX_AGE_MILLISECS, AUTOSAVE_EXPIRY_IN_MILLISEC);
        
        Playlist loaded = null;
        // A null or empty filename goes to ERROR_LOADING. With null, the error broadcast carries
        // no filename extra.
        if (filename != null && !"".equals(filename))
        {      
          loaded = loadPlaylist(filename, maxExpirationInMilliseconds);
          
          // The expander checked here may be left over from an earlier EXPAND intent.
          if (cancelled 
              || (loader != null && loader.isCancelled())
              || (  this.expander != null && this.expander.isCancelled()))
          {
            // A cancelled load is reported as CONFIGURATION_ERROR_BROADCAST with status
            // CANCELLED_LOADING, not as FAILED_TO_LOAD_PLAYLIST_BROADCAST.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            
            // Load was cancelled, send a notice that this failed
            broadcastError(filename, null);
          }
          else
          {
            if (loaded != null)
            {
              if (loaded != null)
              {
                Intent result = new Intent();
                result.setAction(SINGLE_PLAYLIST_LOADED_BROADCAST);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before sending because LocalBroadcastManager delivers asynchronously on the
                // main thread; receivers calling getCurrentPlaylist then see the new playlist.
                Audio594339_PlaylistManager.setCurrentPlaylist(loaded);

                result.putExtra(OPT_PARAM_FILENAME, filename);
                result.putExtra(OPT_PARAM_PLAYLIST_ID, loaded.playlistId);
                
                broadcaster.sendBroadcast(result);
              }
            }
            else
            {
              // Requested playlist could not be loaded
              Intent rebroadcast = new Intent();
              rebroadcast.setAction(FAILED_TO_LOAD_PLAYLIST_BROADCAST);
              rebroadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
              rebroadcast.putExtra(OPT_PARAM_STATUS, status.name());
              rebroadcast.putExtra(OPT_PARAM_FILENAME, filename);            
              broadcaster.sendBroadcast(rebroadcast);
            }
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND needs a current playlist from an earlier load or setCurrentPlaylist.
        final Playlist bp = getCurrentPlaylist();
        
        if (bp != null)
        {
          String currentPlaylistId = bp.playlistId;
          
          // All four extras must be set. 0 is the default and is not a valid resource id, so
          // getStringArray would throw Resources.NotFoundException.
          final int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
          final int descsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
         
          Playlist expanded = null;
          
          final String defaultFilename = intent.getStringExtra(OPT_PARAM_FILENAME);
          // A missing filename (null) passes this test. savePlaylist then rejects it and
          // broadcasts ERROR_SAVING.
          boolean saveAfter = !"".equals(defaultFilename) && intent.getBooleanExtra(OPT_PARAM_SAVE_AFTER_EXPANDING, false);
          
          // The service-wide flag is checked only before expanding; the expander's own cancel is
          // checked after it returns.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, bp.playlistId);
            return;
          }
          else
          {          
            if (bp != null)
            {
              final Resources res = getResources();
              if (res != null)
              {
                // Stored in the field so CANCEL and onDestroy can cancel it while create() runs.
                this.expander = new Playlist.PlaylistExpander(bp.playlistId, bp.playlistSource);
                if (this.expander != null)
                {
                  final String[] files = res.getStringArray(filesResId);
                  final String[] titles = res.getStringArray(titlesResId);
                  final String[] descs = res.getStringArray(descsResId);
                  final String[] trackTypes = res.getStringArray(trackTypesResId);
                
                  expander.fileSource = bp.sourceFlag;
                  expander.titleSource = bp.titleFlag;
                  expander.descriptionSource = bp.descriptionFlag;
                  expander.typeSource = bp.typeFlag;
                  
                  expanded = expander.withEntries(files, titles, descs, trackTypes).build();
                }
              }
            } // if the current playlist is not null, expand it
          } // not cancelled expanding
          
          // A cancelled expander discards the result even if create() returned one.
          if (expander != null && expander.isCancelled())
          {
            // expansion was cancelled, so pass the error back
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylistId);
          }
          else
          {
            if (expanded != null)
            {
              setStatus(PlaylistStatus.EXPANDED);
              // Called with the playlist from before expansion, and before the current playlist is
              // replaced.
              AudioService.onPlaylistExpanded(bp);
              
              if (expanded != null)
              {
                Intent result = new Intent();
                result.setAction(SINGLE_PLAYLIST_EXPANDED_BROADCAST);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                Audio594339_PlaylistManager.setCurrentPlaylist(expanded);
                result.putExtra(Audio594339_PlaylistManager.OPT_PARAM_PLAYLIST_ID, expanded.playlistId);
                broadcaster.sendBroadcast(result);
              }

              // Saving runs on this same worker thread after the broadcast. Status goes EXPANDED,
              // SAVING, then SAVED or ERROR_SAVING.
              if (saveAfter)
              {
                savePlaylist(expanded, defaultFilename);
              }
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, currentPlaylistId);
            }
          }
        }
        else
        {
          // there is no current playlist to expand
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          // No current playlist, so the error carries neither filename nor playlist id.
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // Set before saving so onDestroy leaves the serializer running.
        setStatus(PlaylistStatus.SAVING);
        
        final String filename = intent.getStringExtra(OPT_PARAM_FILENAME);
        // A null current playlist ends in ERROR_SAVING and a CONFIGURATION_ERROR_BROADCAST.
        savePlaylist(getCurrentPlaylist(), filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }
  /**
   * See if the playlist file is readable and not too old, and then load it
   * @param filename the name of the playlist file
   * @param maxExpirationInMilliseconds the maximum age of the file, or 0 for no limit
   * @return the loaded playlist, or null if the file cannot be loaded
   */  
  private Playlist loadPlaylist(final String filename, final long maxExpirationInMilliseconds)
  {
    // Stored in the field so CANCEL and onDestroy can reach this serializer.
    this.loader = new Playlist.PlaylistLoader();
    
    Playlist playlist = null;
    if (loader != null)
    {
      try 
      {
        // Taken before loading, so time spent reading the file does not add to its age.
        final long currentTimeMS = System.currentTimeMillis();
        
        loader.load(this, filename);
        
        if (loader.isCancelled() || loader.hasFailed())
        {
          playlist = null;
          if (loader.hasFailed())
          {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
        else
        {
          // See if the playlist is too old
          final long lastModifiedMS = currentTimeMS - loader.lastModified;            

          // A limit of 0 or less turns the check off. A negative age (modified in the future)
          // counts as too old when the check is on.
          final boolean tooOld = (maxExpirationInMilliseconds > 0) 
                                  && (lastModifiedMS < 0 || lastModifiedMS > maxExpirationInMilliseconds);
          if (tooOld)
          {
            // The playlist stays null, so the caller broadcasts FAILED_TO_LOAD_PLAYLIST_BROADCAST
            // with status STALE.
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            // Loaded the playlist successfully
            playlist = loader.build(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent makes this the current playlist.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
      catch (FileNotFoundException e) 
      {
        // Must come before the IOException catch because FileNotFoundException is a subclass; the
        // reverse order does not compile.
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
   * Save the playlist to the given file
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist != null)
    {
      if (filename != null && !"".equals(filename))
      {
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
        {
          return;
        }
        try 
        {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
          // Returning here keeps success out of the error path below.
          return;
        } 
        catch (IOException e) 
        {
          e.printStackTrace();
        }
      }
    } 
    
    // No playlist or file name was given, or saving failed
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Sets the status value for this playlist, and updates the shared preference
   * that keeps track of its status
   * @see #saveStatusPreference
   * @param newStatus the status to set for this playlist
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    saveStatusPreference("STATUS", newStatus);
  }

  /**
   * Save the status value for the playlist manager in the shared
   * preferences, where getStatus reads it
   * @param preferenceName the name for the shared preference whose value will get updated
   * @param preferenceValue the new value of the status shared preference
   * @see PlaylistStatus
   * @see #getStatus
   * @see #setStatus
   */
  private void saveStatusPreference(final String preferenceName, final PlaylistStatus preferenceValue)
  {
    // File name and the "STATUS" key must match getStatus.
    SharedPreferences prefs = getSharedPreferences("com.renteNix.Audio594339.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null)
      {
        edit.putString(preferenceName, preferenceValue.name());
        // commit() writes synchronously on the worker thread, so the status is stored before the
        // next step runs.
        edit.commit();
      }
    }
  }
  
  /**
   * Get the saved status of the playlist manager
   * @param ctx the context that calls this function, used to retrieve saved preferences
   * @see PlaylistStatus
   * @see #setStatus
   */
  static PlaylistStatus getStatus(ContextWrapper ctx)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = ctx.getSharedPreferences("com.renteNix.Audio594339.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      if (prefs.contains("STATUS"))
      {
        // The stored value is an enum name. Renaming a PlaylistStatus constant makes valueOf throw
        // IllegalArgumentException for a value saved earlier.
        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  /**
   * Determine if the playlist is being expanded by the service
   * @param ctx the context indicating where this function is being called from so
   * the shared preferences can be accessed
   * @return true if the playlist is being expanded
   */
  static boolean isExpanding(ContextWrapper ctx)
  {
    // Reads the persisted status, so it returns the last value written even when no service
    // instance is running.
    return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    
  }
  /**
   * Determine if the playlist is being loaded or expanded by the service
   * @param ctx the context indicating where this function is being called from so
   * the shared preferences can be accessed
   * @return true if the playlist is being loaded or expanded
   */
  static boolean isLoadingOrExpanding(ContextWrapper ctx)
  {
    PlaylistStatus status = getStatus(ctx);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Determine if the playlist is being saved or expanded by the service
   * @return true if the playlist is being saved or expanded
   */
  static boolean isSavingOrExpanding(ContextWrapper ctx)
  {
    PlaylistStatus status = getStatus(ctx);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Max age 0 disables the staleness check, so a file of any age loads.
   */
  static Intent createLoadIntent(Context ctx, final String playlistUrl)
  {
    Intent load = new Intent(ACTION_LOAD, null, ctx, Audio594339_PlaylistManager.class);
    load.putExtra(OPT_PARAM_FILENAME, playlistUrl);
    load.putExtra(OPT_PARAM_MAX_AGE_MILLISECS, 0L);
    return load;
  }
  
  private void broadcastSaved(String filename)
  {
    final Intent saved = new Intent();
    saved.setAction(SINGLE_PLAYLIST_SAVED_BROADCAST);
    saved.addCategory(Intent.CATEGORY_DEFAULT);
    saved.putExtra(OPT_PARAM_FILENAME, filename);
    broadcaster.sendBroadcast(saved);
  }

  /**
   * Always carries the current status name; filename and playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    final Intent error = new Intent();
    error.setAction(CONFIGURATION_ERROR_BROADCAST);
    error.addCategory(Intent.CATEGORY_DEFAULT);
    error.putExtra(OPT_PARAM_STATUS, status.name());
    if (filename != null)
    {
      error.putExtra(OPT_PARAM_FILENAME, filename);
    }
    if (playlistId != null)
    {
      error.putExtra(OPT_PARAM_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(error);
  }

  /**
   * Matches the prefix of the action and broadcast names above, not the extras, which use
   * "com.renteNix.PlaylistManager.extra.".
   */
  public static String getActionPrefix() 
  {
    return "com.renteNix.Audio594339.PlaylistManager.";
  }
}
