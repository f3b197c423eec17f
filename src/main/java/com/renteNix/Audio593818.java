/*
 * Runs one audio screen: a scrolling playlist with a player control bar, driving a separately
 * running player service and a download cache service. onStart binds both services and registers
 * local broadcast receivers, and onStop undoes all of it, so the fields holding the services, the
 * receivers and some view references are only valid between those two calls. The playlist either
 * comes from resource arrays, built in onCreate, or from the playlist manager service, which loads
 * or expands it and hands it back through a static pending slot when its broadcast arrives.
 * Shuffle and repeat modes live in shared preferences and are copied into both the local and the
 * service playlist. Long-pressing a row offers ringtone, share, cache and player actions, some
 * behind a settings and storage permission flow. Track details are fetched by metadata tasks
 * behind a progress dialog.
 */
package com.renteNix;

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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
 * Screen for a single playlist. It listens to the control bar buttons itself and receives row
 * clicks and row context-menu requests from the PlaylistAdapter it installs on the RecyclerView.
 */
public class Audio593818 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

  /**
   * Id of the managed track-details dialog. showDialog creates it through onCreateDialog and fills
   * it in onPrepareDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  /**
   * Id of the managed progress dialog. Showing it is what starts the metadata fetch, in
   * onPrepareDialog.
   */
  private static final int DIALOG_GETTING_TRACK_DATA = 3;
  /**
   * Request code for the system write-settings screen. onActivityResult matches it to resume the
   * ringtone flow.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  private static boolean enabled = true;

  /**
   * Shared by every instance of this screen because it is static. isParentReachable asks it with
   * the key "material".
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Class names are read from a string-array resource, so the list can change without touching
    // this class.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio593818_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void setContentView() {
    // Inflates the layout that holds the RecyclerView, the ViewStub for the player controls and
    // the content ad area that onCreate looks up.
    setContentView(R.layout.audio_main);
  }

  /**
   * Empty override that skips the superclass, so leaving the screen through Home triggers nothing
   * here.
   */
  @Override
  protected void onUserLeaveHint() {}

  /**
   * Background color of the control bar, taken from the toolbar swatch in onToolbarSwatchReady.
   */
  private int toolbarColor;
  private int lastRotation = -1;
  /**
   * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
   */
  private boolean retainedInstance;
  protected LinearLayoutManager listLayoutManager;
  /**
   * True when the playlist is built by the manager service. It is restored from the saved state
   * and decides whether onStop saves the playlist and whether onRestart reloads it.
   */
  private boolean playlistExpandable;
  /**
   * Request to autoplay track 0 once a service and a playlist are both present. It is cleared
   * after one attempt.
   */
  private boolean autoPlayPending;
  /**
   * Text last passed to setTrackTitle, even if the title view was not found. The receivers compare
   * it with the "no track" string, and it survives recreation through the saved state.
   */
  private String statusText;

  /**
   * The value -1 means the application title resource has not been looked up yet. onCreate fills
   * it from AppInfo, and the share fallbacks use it.
   */
  int appTitleId = -1;

  // menu group and track waiting for a permission
  private int pendingType = -1;
  /**
   * Both fields are set together and reset to -1 together, after a permission result, a dialog
   * cancel, or a denied settings screen. onActivityResult resumes only while both are not -1.
   */
  private int pendingIndex = -1;

  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Playlist playlist;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  protected RecyclerView recyclerView;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private Toast statusToast = null;

  /**
   * Color for controls in their "on" state. applyToolbarColors replaces this starting value with a
   * theme or swatch color.
   */
  private int activeColor = 0xdfffffff;
  /**
   * Color for the shuffle and repeat indicators in their "off" state. applyToolbarColors derives
   * it from the toolbar background and activeColor.
   */
  private int inactiveColor = 0xdfffffff;

  /**
   * True only between onServiceConnected and onStop or a disconnect. audioService itself is not
   * cleared on disconnect.
   */
  private boolean serviceBound = false;
  /**
   * Set before each bindService call and cleared in onStop, so onStart does not bind a second time
   * while a connection is still on its way.
   */
  private boolean bindPending = false;

  private boolean cacheBound;
  private AudioCacheService cacheService;
  /**
   * Only ever reset to null when the cache service disconnects.
   */
  private CacheController cacheController;

  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareAsAction = true;
  private boolean blinkVisible = false;
  /**
   * Created on the thread that builds the activity, so work posted here runs on the UI thread.
   * Metadata results use it to reach the dialogs.
   */
  private final Handler mainHandler = new Handler();
  private AudioService audioService;

  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is used at most once,
   * by whichever of onServiceConnected or refreshPlaylistView first has both a service and a
   * playlist.
   */
  private int autoPlayTrack = -1;

  /**
   * Connection to the player service. On connect it syncs the UI, reconciles playlists so the
   * service and the screen share one list when they describe the same playlist, and fires any
   * pending autoplay.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // The binder carries a reference holder rather than the service itself. get() can yield
      // null, which is why every step below checks audioService.
      audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
      serviceBound = true;
      updatePlayerUi();
      // If the service is already paused on this playlist when the screen reconnects, the time
      // display starts blinking straight away instead of waiting for the next state broadcast.
      if (audioService != null) {
        if (isPlayingThisPlaylist()) {
          if (audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlink();
          }
        }
      }

      if (playlist != null) {
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          // A service with no tracks takes this screen's list and is told not to start on its own.
          // Any other list is left alone unless it is the same playlist.
          if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
          }
          else {
            // if different playlist, do nothing
            if (playlist.isSamePlaylist(servicePlaylist)) {
              // take over the service's playlist
              playlist = servicePlaylist;
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              // The adapter is switched to the service's instance as well, so row highlights
              // follow the index the service moves as it plays.
              PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(servicePlaylist);
              }
            }
          }

          // A track from the launching intent wins over autoPlayPending. It starts only on a
          // stopped service, or one paused on another playlist. Both are cleared so autoplay fires
          // once per launch. If playlist is still null here, refreshPlaylistView handles them when
          // it arrives.
          if (autoPlayTrack >= 0) {
            // Example: the service is paused on another screen's playlist and the launching intent
            // asked for track 2. playTrack(2) switches the service to this list. If the service is
            // paused on this same list, nothing starts and its position is kept.
            if (audioService.isStopped()
                || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
              playTrack(autoPlayTrack);
            }
            // Cleared whether or not playback started, so a later reconnect in the same session
            // cannot replay the launch request.
            autoPlayTrack = -1;
            autoPlayPending = false;
          }
          else if (autoPlayPending) {
            playTrack(0);
            autoPlayPending = false;
          }
        }
      }

      // Runs even when no playlist has arrived yet. The getters then fall back to saved
      // preferences or the service's own modes.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      // Only the flag is cleared. audioService keeps pointing at the old instance until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Connection to the download cache service. When it connects, a background pass reconciles each
   * row's cache state.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName,
                                         IBinder iBinder) {
      cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
      cacheBound = true;
      // The shared cache file is selected first, then this screen's own cache file name is passed
      // to mergeAndDeleteCache.
      cacheService.selectCache("audio_cache.dat");
      cacheService.mergeAndDeleteCache("Audio593818_cache.dat");
      // bring the rows' cache states in line now that the cache is known
      cacheSyncTask = new CacheSyncTask();
      // The task reads everything through this reference on its worker thread, so it must be set
      // before execute().
      cacheSyncTask.activity = Audio593818.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      cacheBound = false;
      // cacheService keeps its last value, so isCachedFileAvailable and doCacheSync still see an
      // object after a disconnect. Only cacheBound tells a live binding apart from a stale one.
      cacheController = null;
    }
  };

  /**
   * At most one pass is kept. onStop cancels it, which makes its loops stop early and its
   * onPostExecute skip the list refresh.
   */
  private CacheSyncTask cacheSyncTask;

  private TextView totalTimeView;
  private TextView currentTimeView;
  private TextView titleView;

  /**
   * Lowercases the literal "Audio" and appends "_event", giving "audio_event".
   */
  private static String getEventTag() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Runs doCacheSync off the UI thread and refreshes the list on the UI thread only when some row
   * state changed. It is a non-static inner class, but the activity it works on is always passed
   * through the activity field.
   */
  final class CacheSyncTask extends AsyncTask {

    /**
     * Set by the creator before execute(). Every playlist, service and file check goes through it.
     */
    Audio593818 activity;

    // brings the cache item states in line with the playlist and the player
    private boolean doCacheSync() {
      boolean changed = false;
      Playlist playlist = activity.playlist;
      if ((playlist != null) && (activity.cacheService != null)) {
        AudioCacheService cacheService = activity.cacheService;
        // Connectivity is sampled once per pass, so a network change while the loop runs only
        // shows up in the next pass.
        boolean onWifi = ConnectivityChecker.isWifiConnected();
        boolean online = ConnectivityChecker.isConnected();
        AudioService audioService = activity.audioService;
        if (audioService != null) {
          // True only when the service is working on this same playlist. Only then can a row be
          // marked as the one playing.
          boolean inPlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
          // When the service is on another playlist, AudioItem.empty() is used as the current
          // item. The playing-state block below is skipped anyway because inPlaylist is false.
          AudioItem currentItem = inPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int playlistSize = activity.playlist.size();
          int i = 0;
          // Checking isCancelled on each row lets onStop end a long pass early. Rows not reached
          // keep their old states.
          while ((i < playlistSize) && !isCancelled()) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String targetUri = item.uri;
              boolean isCurrent = item.isSameTrack(currentItem);
              if (cacheService.isDownloaded(targetUri)) {
                CacheItem cacheItem = cacheService.getCacheItem(targetUri);
                // A pinned download stays pinned only while on Wi-Fi and while its file is still
                // on disk. Example: pinned, but on mobile data, so the flag is cleared and changed
                // becomes true.
                if (cacheItem.pinned) {
                  if (!(onWifi && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    cacheService.setItemFlag(targetUri, false);
                    changed = true;
                  }
                } else {
                  // An unpinned DOWNLOADED item is pinned when on Wi-Fi with its file present.
                  // Otherwise its status drops to NONE. Both outcomes count as a change.
                  if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                    if (onWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                      cacheService.setItemFlag(targetUri, true);
                    } else {
                      cacheService.setItemStatus(targetUri, CacheItem.Status.NONE);
                    }
                    changed = true;
                  }
                }

                CacheItem.Status status = cacheItem.status;
                // Status is the value read before the flag updates above. Queued rows start
                // downloading only while online, and only for streamable tracks that are not live.
                if (online && (status == CacheItem.Status.QUEUED)) {
                  if (item.isStreamable() && !item.sourceType.isLive()) {
                    cacheService.download(item.uri);
                  }
                } else {
                  // clear a stuck playing state if this item is not the one playing
                  if ((status == CacheItem.Status.PLAYING)
                      || (status == CacheItem.Status.STREAMING)
                  ) {
                    if (!(inPlaylist && isCurrent)) {
                      cacheService.setItemStatus(targetUri, CacheItem.Status.STOPPED);
                      changed = true;
                    }
                  }
                }
              }

              // sync state
              if (inPlaylist && isCurrent) {
                // The row that matches the service's current item mirrors the player: STREAMING or
                // PLAYING while playing, PAUSED while paused.
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    cacheService.setItemStatus(targetUri, CacheItem.Status.STREAMING);
                  } else {
                    cacheService.setItemStatus(targetUri, CacheItem.Status.PLAYING);
                  }
                } else {
                  // Neither playing nor paused, for example stopped or preparing: the row is left
                  // as is. The index is advanced by hand because continue skips the i++ at the end
                  // of the loop, and without it the loop would never end.
                  if (!audioService.isPaused()) {
                    i++;
                    continue;
                  }
                  cacheService.setItemStatus(targetUri, CacheItem.Status.PAUSED);
                }
                changed = true;
              }
            }
            // Single advance point for every path that does not continue early.
            i++;
          }
        } else {
          // not playing
          int playlistSize = activity.playlist.size();
          int i = 0;
          while ((i < playlistSize) && !isCancelled()) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String targetUri = item.uri;
              if (cacheService.isDownloaded(targetUri)) {
                CacheItem cacheItem = cacheService.getCacheItem(targetUri);
                // Same rule as above: a pinned file survives only on Wi-Fi with its file present.
                // The manual i++ before continue keeps the loop moving.
                if (cacheItem.pinned) {
                  if (onWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    i++;
                    continue;
                  }
                  cacheService.setItemFlag(targetUri, false);
                } else {
                  // Only DOWNLOADED rows are touched. Any other status moves on without counting
                  // as a change.
                  if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                    i++;
                    continue;
                  }
                  if (onWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    cacheService.setItemFlag(targetUri, true);
                  } else {
                    cacheService.setItemStatus(targetUri, CacheItem.Status.NONE);
                  }
                }
                changed = true;
              }
            }
            i++;
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.cacheService;
      }
      // False when nothing changed or there was no playlist or cache service. The caller then
      // skips redrawing the list.
      return changed;
    }

    @Override
    final protected Object doInBackground(Object[] params) {
      // The boolean is boxed so the raw AsyncTask can carry it to onPostExecute.
      Boolean stateChanged = doCacheSync();
      return stateChanged;
    }

    @Override
    final protected void onPostExecute(Object result) {
      Boolean stateChanged = (Boolean) result;
      // A cancelled pass never touches the adapter, which matters after onStop when the screen may
      // be going away. notifyDataSetChanged is safe to call here because onPostExecute runs on the
      // UI thread.
      if (!isCancelled()) {
        if (stateChanged) {
          if (activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }

    /**
     * Nothing is undone on cancel. Any state changes already made stay in the cache service.
     */
    @Override
    final protected void onCancelled() {

    }
  }

  // blinks the current time while playback is paused
  private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        // Visibility is applied first and the flag flipped after, so successive ticks alternate
        // between shown and hidden. stopBlink forces it back to shown.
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
   * Reacts to player service broadcasts while onStart has registered it. Each branch updates the
   * control bar, and a state change also redraws every row.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Every broadcast is dropped while the service plays another playlist, so a different
      // screen's playback never changes this control bar.
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.renteNix.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.renteNix.extra.STATE");
        intent.getIntExtra("com.renteNix.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws if the state extra is missing or names no constant, so the service
        // must always send a valid state name.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          // A new track is loading: the service's title is shown, the pause button appears,
          // blinking stops and progress resets to 0:00.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            setPlayPauseVisible(true);
            stopBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          // The title is blanked on stop, except when it already shows the "no track" text, which
          // is kept.
          case Stopped:
            resetProgress();
            setPlayPauseVisible(false);
            stopBlink();
            // Example: the title shows "Song A" when the player stops, so it becomes an empty
            // string. If it shows the no-track text, it stays.
            if (statusText != null) {
              if (!statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
            }
            break;
          // updatePlayerUi reloads duration, position and title, and restarts the one-second
          // progress polling.
          case Playing:
            updatePlayerUi();
            setPlayPauseVisible(true);
            stopBlink();
            break;
          // The play button comes back and the current time starts blinking until the next
          // Preparing, Playing or Stopped state.
          case Paused:
            setPlayPauseVisible(false);
            startBlink();
            break;
          default:
            break;
        }
        // Rows are redrawn after every state change so their per-track play and cache states
        // follow the player.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.renteNix.broadcast.POSITION_CHANGED".equals(action)) {
        // Position uses the same unit as the service's duration, which updatePlayerUi set as the
        // seek bar maximum. TimeFormat turns it into the label text.
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.renteNix.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormat.format(seekPosition));
        }
      } else if ("com.renteNix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.renteNix.extra.NOW_PLAYING_TEXT");
        // Non-empty text is shown, except that a stopped player blanks it unless the current title
        // is the no-track text. Null or empty text always becomes the no-track text.
        if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
          if (audioService != null) {
            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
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
      } else if ("com.renteNix.broadcast.TRACK_CHANGED".equals(action)) {
        // nothing to update
      } else if ("com.renteNix.broadcast.ERROR".equals(action)) {
        // An error message replaces the track title. A null message leaves the title unchanged.
        String msg = intent.getStringExtra("com.renteNix.extra.ERROR_MESSAGE");
        if (msg != null) {
          setTrackTitle(msg);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.renteNix.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.renteNix.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles the results of the playlist manager's load, expand and save requests. The new playlist
   * is taken from Audio593818_PlaylistManager.getPendingPlaylist, not from the intent.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.renteNix.Audio593818.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced, against the old list. It is true when a
        // service is bound and has no playlist or the same one.
        boolean playing = ((audioService != null)
            && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));
        // Modes are read before the swap. With preferences present, the saved values win, so a
        // loaded list takes the user's current shuffle and repeat rather than whatever it was
        // saved with.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // Null means the manager left nothing in the pending slot. In that case the whole branch
        // is skipped and the screen keeps its current list.
        Playlist updatedPlaylist = Audio593818_PlaylistManager.getPendingPlaylist();
        if (updatedPlaylist != null) {
          playlist = updatedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The field is assigned before syncing, because syncServicePlaylist compares the
          // service's list against the field.
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          // The freshly loaded list, now carrying the current modes, is written back through the
          // manager.
          savePlaylist();
          // When this screen's list is the one the service uses, or the service has none, the
          // service is given the new instance directly and told to start at index 0.
          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updatePlayerUi();
          // Restores the blinking time display if the service is already paused on the new list.
          if (audioService != null) {
            if (isPlayingThisPlaylist()) {
              if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
              }
            }
          }
        }
      } else if ("com.renteNix.Audio593818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved copy exists, for example because it is missing or older than the maximum
        // age, so the list is rebuilt from resources.
        expandPlaylist();
      } else if ("com.renteNix.Audio593818.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same sequence as PLAYLIST_LOADED, minus the save, the player UI refresh and the blink
        // check. The manager was asked to save after expanding.
        boolean playing = ((audioService != null)
            && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist updatedPlaylist = Audio593818_PlaylistManager.getPendingPlaylist();
        if (updatedPlaylist != null) {
          playlist = updatedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // The refresh spinner is removed even when no pending playlist was found.
        hideRefreshAction();
      } else if ("com.renteNix.Audio593818.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // nothing to do
      } else if ("com.renteNix.Audio593818.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.renteNix.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws on a status name that is not a PlaylistStatus constant. Only
          // ERROR_EXPANDING changes the UI, by stopping the spinner that expandPlaylist started.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_LOADING:
              break;
            case ERROR_SAVING:
              break;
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

  // hands the new playlist to the service, keeping the service's current track selected
  private void syncServicePlaylist(Playlist updatedServicePlaylist) {
    // Does nothing without a bound service or a new list.
    if ((audioService != null) && (updatedServicePlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.getDifferences();
        // Both callers assign the playlist field to the incoming list first, so this checks
        // whether the service's list already equals the new one. If it does, only the player state
        // is copied.
        if (!servicePlaylist.isEqualTo(playlist)) {
          // A different playlist returns early without handing anything to the service, so another
          // screen's playback is left untouched.
          if (!servicePlaylist.isSamePlaylist(updatedServicePlaylist)) {
            return;
          }
          // If the service's selected index no longer points at the track it is actually on, the
          // selection is recomputed from the current item.
          int selectedIndex = servicePlaylist.getCurrentIndex();
          if ((selectedIndex == -1)
              || !AudioItem.areSame(
              servicePlaylist.getItem(selectedIndex),
              audioService.getCurrentItem())
              ) {
            AudioItem newCurrentItem = audioService.getCurrentItem();
            if (newCurrentItem != null) {
              // The object match is tried first and the uri is the fallback. Example: the service
              // is on "b.mp3", which moved from index 3 to index 5 after a refresh, so
              // selectedIndex becomes 5.
              selectedIndex = updatedServicePlaylist.indexOf(newCurrentItem);
              if (selectedIndex == -1) {
                // no match, try the uri
                selectedIndex = updatedServicePlaylist.indexOfUri(newCurrentItem.uri);
              }
            } else {
              selectedIndex = -1;
            }
          }
          // An index of -1, or one outside the new list, leaves the new list's own current index
          // as it was.
          if (updatedServicePlaylist.isValidIndex(selectedIndex)) {
            updatedServicePlaylist.setCurrentIndex(selectedIndex);
          }
        }
        // The player state is copied onto the incoming list, so saveScrollPosition and the adapter
        // see the service's real state.
        updatedServicePlaylist.playerState = audioService.getState();
      }
      // Reached when the service list was null, equal, or the same playlist. In each case the
      // service now holds the incoming instance.
      audioService.setPlaylist(updatedServicePlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Redraws both indicators from the effective modes, which are the saved preferences first, then
   * the playlist, then the service.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Builds the options menu. The share action is pinned to the toolbar or removed, and the refresh
   * action exists only for lists that can be expanded.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    MenuItem shareActionItem;

    // When sharing is shown as an action, it is always in the toolbar with the share icon.
    // Otherwise the item is removed from the menu entirely.
    if (shareAsAction) {
      shareActionItem = menu.findItem(R.id.share);
      if (shareActionItem != null) {
        shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareActionItem != null) {
          shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // refreshItem is captured so showRefreshAction can swap in the spinner. If an expansion was
    // requested before the menu existed, startProgressPending makes the spinner appear now.
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressPending) {
        showRefreshAction();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Delegates to the base activity's three-argument overload with the already inflated menu.
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // check the current shuffle mode item
    MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
    // Runs each time the menu opens, so the radio checks follow modes changed through the
    // indicator buttons.
    if (submenuItem != null) {
      SubMenu shuffleMenu = submenuItem.getSubMenu();
      if (shuffleMenu != null) {
        Playlist.ShuffleMode mode = getShuffleMode();
        // Any mode other than SEQUENTIAL checks the "on" entry.
        int checkItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem checkItem = shuffleMenu.findItem(checkItemId);
        if (checkItem != null) {
          checkItem.setChecked(true);
        }
      }
    }
    // check the current repeat mode item
    submenuItem = menu.findItem(R.id.repeat_mode);
    if (submenuItem != null) {
      SubMenu repeatMenu = submenuItem.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        // Starts from "off", so any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off
        // entry.
        int checkItemId = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK:
            checkItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkItemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkItem = repeatMenu.findItem(checkItemId);
        if (checkItem != null) {
          checkItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    // Returns true for the actions handled here. Anything left false falls through to the
    // superclass at the end.
    switch (item.getItemId()) {
      case R.id.refresh:
        // The scroll position is saved first, so refreshPlaylistView can return the list to the
        // same row once the expanded list arrives.
        saveScrollPosition();
        expandPlaylist();
        getEventTag();
        getActivityTitleForAnalytics();
        result = true;
        break;
      case R.id.share:
        result = true;
        // get the track info if available
        String nowPlaying = "";
        // Share text prefers what the service is playing: its title (unless it is the no-track
        // text), followed by the item's uri when the item has a URL, separated by one space.
        if ((audioService != null) && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if ((title != null)
              && (title.length() > 0)
              && !title.equals(getString(R.string.no_track))
              ) {
            nowPlaying = getString(R.string.listening_to, title);
          }
          // append the track URL
          AudioItem playerItem = audioService.getCurrentItem();
          if (playerItem != null) {
            if (playerItem.hasUrl()) {
              if (nowPlaying.length() > 0) {
                nowPlaying += " ";
              }
              nowPlaying += playerItem.uri;
            }
          }
        } else if (playlist != null) {
          // Without a service track, the playlist's selected item is described instead, through
          // buildShareText.
          if (playlist.getCurrentIndex() != -1) {
            nowPlaying = buildShareText(playlist.getCurrentItem());
          }
        }
        // Falls back to the listening-to string around the application title when nothing else
        // produced text.
        if (nowPlaying.length() == 0) {
          nowPlaying = AppInfo.getTitle(this, appTitleId);
          nowPlaying = getString(R.string.listening_to, nowPlaying);
        }
        Intent intent;
        // Plain-text ACTION_SEND lets the user pick any app that accepts shared text.
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(intent);
        break;
      case R.id.goto_current_track:
        // This entry only ever shows a toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          // Stop is sent as a service intent rather than a direct call, using the action name the
          // service reports.
          startService(new Intent(audioService.getStopAction(),
                                  null,
                                  this,
                                  audioService.getClass()));
        }
        result = true;
        break;
      // The shuffle entries do not set result, so after the mode changes the superclass is also
      // offered the item.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.repeat_mode_off:
        // Repeat changes from the menu need a loaded playlist. With none, the item falls through
        // to the superclass.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
        }
        break;
    }
    // Only items left unhandled here reach the base activity.
    if (!result) {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  @Override
  public final void onItemClick(int track) {
    // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
    if (track < 0) {
      return;
    }
    playTrack(track);
    getEventTag();
    getActivityTitleForAnalytics();
  }

  /**
   * Selects a track and asks the service to play it, binding first if needed. The index refers to
   * this screen's playlist and adapter.
   */
  private void playTrack(int track) {
    if (playlist != null) {
      // The selection is updated even when nothing can be played, so the list highlight moves in
      // every case.
      playlist.setCurrentIndex(track);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // Playback starts only when the adapter has a row at that index and the service is bound.
    if (((adapter != null) ? adapter.getItem(track) : null) != null && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.renteNix.extra.TRACK_INDEX", track);
      startService(intent);
      // Clearing the cached title view makes the next updatePlayerUi take the title from the
      // service unconditionally.
      titleView = null;
      // Without a binding, the same play intent is used to bind, and updatePlayerUi waits for
      // onServiceConnected.
      if (!serviceBound) {
        bindPending = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlayerUi();
    }
  }

  /**
   * Every mode read and write goes through this one private store. The mode argument 0 is
   * MODE_PRIVATE.
   */
  private SharedPreferences getModePreferences() {
    return getSharedPreferences("com.renteNix.AudioActivity", 0);
  }

  /**
   * Applies a repeat mode to the service, the local list and the indicator, then saves it. message
   * is an optional toast text.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences preferences = getModePreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        // commit() writes synchronously, so a getSavedRepeatMode call right after already sees the
        // new value.
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Applies a shuffle mode to the local and service lists, the indicator and the preferences.
   * Turning shuffle on reorders the local list each time.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    // The service's list always gets the new mode. It is only reshuffled itself when it does not
    // match the local list, or when there is no local list.
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
          && ((playlist != null) ? !servicePlaylist.matches(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences preferences = getModePreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        // Stored under "PLAYLIST_MODE", which getSavedShuffleMode reads with SEQUENTIAL as the
        // default.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Effective repeat mode: the saved preference first, then the playlist, then the service, else
   * OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
    // getSavedRepeatMode returns null only when the preferences object is null, because a missing
    // key already yields OFF. So the fallbacks below cover only that case.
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

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Reads "REPEAT_MODE", defaulting to OFF. valueOf throws if the stored name is not a RepeatMode
   * constant.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences preferences = getModePreferences();
    return (preferences != null)
        ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
        : null;
  }

  /**
   * Reads "PLAYLIST_MODE", defaulting to SEQUENTIAL. valueOf throws if the stored name is not a
   * ShuffleMode constant.
   */
  private Playlist.ShuffleMode getSavedShuffleMode() {
    SharedPreferences preferences = getModePreferences();
    return (preferences != null)
        ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
        : null;
  }

  /**
   * Scrolls to the row saved by saveScrollPosition, in this activity's own preferences. A missing
   * value scrolls to the top.
   */
  private void restoreScrollPosition() {
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (listLayoutManager != null) {
        listLayoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void saveScrollPosition() {
    if (listLayoutManager != null) {
      int firstVisible = listLayoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible, for example the list is empty or one row fills the
      // screen. It is stored as 0 so restoring scrolls to the top.
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null) {
            // The player state and selected track are stored in the same preferences as the scroll
            // index.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Builds the long-press menu for one row. Each entry's group id names the action and its item id
   * carries the track index, which onContextItemSelected decodes.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int track) {
    // Invalid indices get no menu entries at all.
    if ((playlist != null) && playlist.isValidIndex(track)) {
      AudioItem item = playlist.getItem(track);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // track info opens a track info dialog
        menu.add(6, track, Menu.NONE,
                 R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // set as ringtone, etc
      if (ringtoneEnabled && isPhoneDevice()) {
        // Group 1 is the ringtone entry, offered only on devices with telephony. The notification
        // (2), alarm (3) and share (4) entries depend only on their enable flags.
        menu.add(1, track, Menu.NONE,
                 R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, track, Menu.NONE,
                 R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, track, Menu.NONE,
                 R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, track, Menu.NONE,
                 R.string.audio_context_menu_share);
      }
      // Row entries for the cache and the player use group ids 11 to 19 in onContextItemSelected.
      addCacheAndPlayerEntries(menu, track, playlist, audioService, cacheService);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int track = item.getItemId();
    // An item id of -1 means the item carries no track, so it goes to the superclass.
    if (track == -1) {
      return super.onContextItemSelected(item);
    }
    int menuGroup = item.getGroupId();
    // Group 6, track details. pendingItem must be set before showDialog, because onPrepareDialog
    // starts the fetch for that item.
    if (menuGroup == 6) {
      // track info
      if (playlist != null) {
        AudioItem playlistItem = playlist.getItem(track);
        if (playlistItem != null) {
          // fetch the metadata behind a progress dialog
          pendingItem = playlistItem;
          // Showing the progress dialog is what starts the fetch. Its cancel listener can abort
          // it.
          showDialog(DIALOG_GETTING_TRACK_DATA);
        }
      }
      return true;
    }
    switch (menuGroup) {
      case 1: // ringtone
        if (ringtoneEnabled) {
          // Once settings can be written, the flow moves on to the storage permission. Otherwise
          // the system write-settings screen comes first, and onActivityResult resumes from there.
          if (canWriteSettings()) {
            requestWritePermission(1, track);
            break;
          }
          requestWriteSettings(1, track);
        }
        break;
      case 2: // notification
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestWritePermission(2, track);
            break;
          }
          requestWriteSettings(2, track);
        }
        break;
      // Group 3 continues as sound type 4, the alarm type that setTrackAs and getSoundTypeName
      // expect.
      case 3: // alarm
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestWritePermission(3, track);
            break;
          }
          requestWriteSettings(3, track);
        }
        break;
      case 4: // share
        if (shareEnabled) {
          AudioItem playlistItem;
          Intent shareIntent = null;
          Toast toast = null;
          if (playlist != null) {
            playlistItem = playlist.getItem(track);
            if (playlistItem != null) {
              String nowPlaying = buildShareText(playlistItem);
              // buildShareText wraps its text in the listening-to string, so this fallback to the
              // application title depends on that string's formatted length.
              if (nowPlaying.length() == 0) {
                nowPlaying = AppInfo.getTitle(this, appTitleId);
                nowPlaying = getString(R.string.listening_to, nowPlaying);
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            } else {
              toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
            }
          } else {
            toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
          }
          if (toast != null) {
            toast.show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      // Download and play, offered for streamable tracks that are not live. The cache service runs
      // a prepared play intent for this track once its download finishes.
      case 11: // download and play
        if (playlist != null) {
          AudioItem playlistItem = playlist.getItem(track);
          if ((playlistItem != null) && playlistItem.isStreamable() && !playlistItem.sourceType.isLive()) {
            // Two separate RequestCodes.next() values keep the play and load PendingIntents
            // distinct. PendingIntents with the same code and an equal intent are merged by the
            // platform, and extras are ignored in that comparison.
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = playlistItem.title;
            Intent playIntent = new Intent("com.renteNix.audio.action.PLAY", null, this,
                AudioService.class);
            playIntent.putExtra("com.renteNix.extra.TRACK_INDEX", track);
            playIntent.putExtra("com.renteNix.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.renteNix.extra.PLAYLIST_ID", currentPlaylist.playlistId);
            }
            playIntent.putExtra("com.renteNix.extra.PLAYLIST_MANAGER_PREFIX",
                Audio593818_PlaylistManager.getPrefix());
            if ((title != null) && !title.isEmpty()) {
              playIntent.putExtra("com.renteNix.extra.TITLE", title);
            }
            // A PendingIntent for the manager's LOAD of this screen's playlist file travels with
            // the play intent.
            Intent loadIntent = Audio593818_PlaylistManager.createLoadIntent(this,
                "Audio593818_playlist.json");
            playIntent.putExtra("com.renteNix.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            // Flags 0 means a matching existing PendingIntent is reused as is.
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent != null) {
              // A bound cache service is called directly. Otherwise a DOWNLOAD intent with the
              // same autoplay extras starts it.
              if (cacheService != null) {
                cacheService.queueDownload(playlistItem.uri, false, true, playPendingIntent);
              } else {
                Intent downloadIntent = new Intent("com.renteNix.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.renteNix.extra.FROM_URI", playlistItem.uri);
                downloadIntent.putExtra("com.renteNix.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.renteNix.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(downloadIntent);
              }
              getEventTag();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      // Download only. Same eligibility rule as above, with AUTOPLAY false on the intent path.
      case 12: // download
        if (playlist != null) {
          AudioItem playlistItem = playlist.getItem(track);
          if ((playlistItem != null) && playlistItem.isStreamable() && !playlistItem.sourceType.isLive()) {
            if (cacheService != null) {
              cacheService.download(playlistItem.uri);
            } else {
              Intent downloadIntent = new Intent("com.renteNix.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.renteNix.extra.FROM_URI", playlistItem.uri);
              downloadIntent.putExtra("com.renteNix.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;
      // Cancelling a download needs the bound cache service. Without one, this entry does nothing.
      case 13:
        if ((playlist != null) && (cacheService != null)) {
          AudioItem playlistItem = playlist.getItem(track);
          if (playlistItem != null) {
            cacheService.cancelDownload(playlistItem.uri);
          }
        }
        break;
      // Groups 14 and 15 both play the chosen track, the same as a row click.
      case 14:
        playTrack(track);
        getEventTag();
        getActivityTitleForAnalytics();
        break;
      case 15:
        playTrack(track);
        getEventTag();
        getActivityTitleForAnalytics();
        break;
      // Pause and stop act only when the service is on this playlist and the playlist reports the
      // track as available.
      case 16: // pause
        if ((audioService != null) && (playlist != null)
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isAvailable(track)) {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case 17: // stop
        if ((audioService != null) && (playlist != null)
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isAvailable(track)) {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      // Resetting sends the bound service back to the start and zeroes the saved cache progress
      // for the track's uri.
      case 18: // reset
        if ((audioService != null) && (playlist != null)) {
          boolean changed = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isAvailable(track)) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setItemProgress(playlist.getUri(track), 0);
            }
            changed = true;
          } else if (cacheService != null) {
            cacheService.setItemProgress(playlist.getUri(track), 0);
            changed = true;
          }
          // Rows are redrawn so the reset progress shows straight away.
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Deletes the cached file, directly or through a DELETE intent when the cache service is not
      // bound.
      case 19: // delete
        if (playlist != null) {
          AudioItem playlistItem = playlist.getItem(track);
          if (playlistItem != null) {
            if (cacheService != null) {
              cacheService.deleteCachedFile(playlistItem.uri);
            } else {
              Intent deleteIntent = new Intent("com.renteNix.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.renteNix.extra.FROM_URI", playlistItem.uri);
              startService(deleteIntent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    // Every handled group reports consumption. Unknown groups returned through the default case.
    return true;
  }

  /**
   * Runs the storage permission step for a ringtone, notification or alarm request. When
   * permission is already granted it goes straight to setTrackAs. The menu group doubles as the
   * permission request code.
   */
  private void requestWritePermission(int menuGroup, int track) {
    pendingType = menuGroup;
    pendingIndex = track;
    // The pending fields were set above, before any dialog or system request, because
    // onRequestPermissionsResult and the dialog listeners read them later.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // After an earlier denial, an explanation dialog comes first. OK requests the permission,
      // and Cancel or dismissing clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String msg = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener retry =
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                // The same listener serves both buttons, so the button id picks the branch.
                switch (id) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // pendingType still equals menuGroup here, so the result arrives under request
                    // code 1, 2 or 3.
                    ActivityCompat.requestPermissions(Audio593818.this,
                                                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                      pendingType);
                    break;
                  // BUTTON_NEGATIVE falls through into default on purpose, so the request is
                  // cleared in both cases.
                  case DialogInterface.BUTTON_NEGATIVE:
                    // no permission
                  default:
                    // canceled
                    pendingType = -1;
                    pendingIndex = -1;
                    break;
                }
              }
            };
        DialogInterface.OnCancelListener cancel =
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
              }
            };
        showPermissionDialog(msg, retry, cancel);
        return;
      }
      // First request with no explanation. The result comes back in onRequestPermissionsResult.
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuGroup);
      return;
    }
    // already granted
    switch (menuGroup) {
      case 1:
        setTrackAs(track, 1);
        break;
      case 2:
        setTrackAs(track, 2);
        break;
      // Menu group 3 maps to sound type 4. Groups 1 and 2 keep their numbers.
      case 3:
        setTrackAs(track, 4);
        break;
      default:
        break;
    }
    // Cleared only on the granted path. The other paths clear them in the dialog listeners or the
    // permission result.
    this.pendingType = -1;
    this.pendingIndex = -1;
  }

  /**
   * Shows a message with OK and Cancel that both call one listener. The cancel listener covers the
   * back button and taps outside the dialog.
   */
  private void showPermissionDialog(String description,
                                    DialogInterface.OnClickListener work,
                                    DialogInterface.OnCancelListener cancel
  ) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(description);
    builder.setPositiveButton(android.R.string.ok, work);
    // The negative button gets the same listener as the positive one. That listener tells them
    // apart by button id.
    builder.setNegativeButton(android.R.string.cancel, work);
    builder.setOnCancelListener(cancel);
    builder.create().show();
  }

  /**
   * Finishes a storage permission request made by requestWritePermission, using the saved track
   * index. Codes 1 to 3 map to sound types 1, 2 and 4.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        // An empty grantResults array means the request was interrupted. That is treated like a
        // denial, and nothing is set.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setTrackAs(this.pendingIndex, 1);
        }
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setTrackAs(this.pendingIndex, 2);
        }
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setTrackAs(this.pendingIndex, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending request is dropped after every result, including codes passed to the superclass.
    this.pendingType = -1;
    this.pendingIndex = -1;
  }

  /**
   * Asks the user to open the system screen that lets the app change system settings, which
   * ringtone changes need. The system returns to onActivityResult under REQUEST_WRITE_SETTINGS.
   */
  private void requestWriteSettings(int menuGroup, int track) {
    pendingType = menuGroup;
    pendingIndex = track;
    String msg = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener retry =
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            Intent intent;
            switch (id) {
              case DialogInterface.BUTTON_POSITIVE:
                // ACTION_MANAGE_WRITE_SETTINGS opens the settings page for the package named in
                // the data uri.
                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.renteNix"));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                // no permission
              default:
                // canceled
                pendingType = -1;
                pendingIndex = -1;
                break;
            }
          }
        };
    DialogInterface.OnCancelListener cancel =
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingIndex = -1;
          }
        };
    showPermissionDialog(msg, retry, cancel);
  }

  /**
   * Before API 23 no runtime grant exists, so this is always true. From API 23 it asks
   * Settings.System.canWrite.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (Settings.System.canWrite(this)) {
        return true;
      }
    } else {
      return true;
    }
    return false;
  }

  /**
   * After the write-settings screen, a granted state resumes the pending request with the storage
   * step. A refusal drops it. The superclass always sees the result.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        // Both pending fields must still be set. A dialog cancel in between would have reset them
        // to -1.
        if ((pendingType != -1) && (pendingIndex != -1)) {
          requestWritePermission(pendingType, pendingIndex);
        }
      } else {
        pendingType = -1;
        pendingIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Receives a metadata result for an item and shows it in the track-details dialog. The dialog
   * work is posted to the UI thread through mainHandler.
   */
  void showTrackInfo(final AudioItem item, final AudioResult trackInfo) {
    trackInfoTask = null;
    pendingItem = null;
    // The task and pending item are cleared before posting, so a config change in between saves no
    // in-flight request.
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          // remove progress
          removeDialog(DIALOG_GETTING_TRACK_DATA);
          // A null result, or the AudioResult.empty() instance (compared by reference), shows only
          // the item title and hides the stream statistics section.
          if ((trackInfo == null) || (trackInfo == AudioResult.empty())) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            String lineSep = System.getProperty("line.separator");
            // Example: title "Song" and description "Live set" give "Song", a blank line, then
            // "Live set", using the platform's line separator.
            if (trackInfo.getDescription().length() > 0) {
              trackInfoTitle = item.title + lineSep + lineSep + trackInfo.getDescription();
            } else {
              trackInfoTitle = item.title;
            }
            // Any non-zero online value picks the online status string. The listener counts, peak,
            // maximum and bitrate follow, one per line.
            int rid = (trackInfo.online != 0)
                ? R.string.metadata_status_online
                : R.string.metadata_status_offline;
            trackInfoShoutcast = getString(rid) + lineSep +
                getString(R.string.metadata_current_listeners,
                          trackInfo.currentListeners,
                          trackInfo.uniqueListeners) + lineSep +
                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSep +
                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSep +
                getString(R.string.metadata_bitrate, trackInfo.bitrate);
          }
          // These are blanked so onPrepareDialog hides the artist, album and year sections for
          // this dialog.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          // The flag must be set before showDialog, because onPrepareDialog fills the view only
          // while it is true.
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewTrackHtml(item.uri);
        }
      });
    }
  }

  /**
   * The inflated track-details view, kept so onPrepareDialog and onSaveInstanceState can reach its
   * text fields and scroll view.
   */
  private View trackInfoView;
  /**
   * True while the track-details dialog is meant to be showing. It is saved in the bundle, and the
   * OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;
  /**
   * Vertical scroll of the description, captured in onSaveInstanceState and reapplied in
   * onPrepareDialog after recreation.
   */
  int trackInfoScrollY;
  /**
   * The title, artist, album, year, statistics and description strings hold the dialog's text.
   * Each empty or null one hides its section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose details are being fetched. Non-null means the progress dialog is active. It is
   * saved as a parcelable so the fetch can restart after recreation.
   */
  AudioItem pendingItem;
  /**
   * The running metadata task. The progress dialog's cancel handler and onDestroy cancel it.
   */
  MetadataTask trackInfoTask;
  /**
   * Volatile, so a write from any thread is seen by the next read.
   */
  volatile String lastBadHtml;

  /**
   * True only for a non-null uri that differs from lastBadHtml. onPrepareDialog uses it to decide
   * whether a live stream's metadata is fetched or skipped.
   */
  private boolean isNewTrackHtml(String uri) {
    boolean result = false;
    if (uri != null) {
      result = !uri.equals(lastBadHtml);
    }
    return result;
  }

  /**
   * Builds the two managed dialogs. The platform creates each id once and reuses it, calling
   * onPrepareDialog before every show.
   */
  @Override
  protected Dialog onCreateDialog(int dialogId) {
    Dialog result;
    switch (dialogId) {
      case DIALOG_TRACK_INFO:
        // The view is kept in a field, since onPrepareDialog fills it and onSaveInstanceState
        // reads its scroll position.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this);
        b.setCancelable(true);
        b.setView(trackInfoView);
        // Both OK and cancel clear showingTrackInfo, so a later recreation does not reopen the
        // dialog.
        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        });
        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });
        result = b.create();
        break;
      case DIALOG_GETTING_TRACK_DATA:
        // Indeterminate spinner shown while metadata is fetched.
        result = new ProgressDialog(this);
        ProgressDialog progressDialog = (ProgressDialog) result;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling aborts the task and removes the dialog, so the next showDialog builds a fresh
        // one and starts a new fetch.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // With no running task, cancelling does not clear pendingItem or remove the dialog.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GETTING_TRACK_DATA);
            }
          }
        });
        break;
      default:
        result = super.onCreateDialog(dialogId);
        break;
    }
    return result;
  }

  /**
   * Fills the track-details view, or starts the metadata fetch when the progress dialog is about
   * to show.
   */
  @Override
  protected void onPrepareDialog(int dialogId, final Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);
    switch (dialogId) {
      case DIALOG_TRACK_INFO:
        // Without showingTrackInfo the view keeps whatever it showed last time.
        if (showingTrackInfo) {
          if (trackInfoView != null) {
            TextView textView;
            View labelView;
            View lineView;
            // An empty title shows the "track has no title" string instead of a blank line.
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
              if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                textView.setText(trackInfoTitle);
              } else {
                textView.setText(getString(R.string.track_has_no_title));
              }
            }
            // Each optional section has a heading, a divider line and a text view. All three are
            // shown together or set GONE together.
            labelView = trackInfoView.findViewById(R.id.artist_heading);
            lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
              if (labelView != null) {
                labelView.setVisibility(View.VISIBLE);
              }
              if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
              }
            } else {
              if (labelView != null) {
                labelView.setVisibility(View.GONE);
              }
              if (lineView != null) {
                lineView.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }
            labelView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
              if (labelView != null) {
                labelView.setVisibility(View.VISIBLE);
              }
              if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
              }
            } else {
              if (labelView != null) {
                labelView.setVisibility(View.GONE);
              }
              if (lineView != null) {
                lineView.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }
            labelView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
              if (labelView != null) {
                labelView.setVisibility(View.VISIBLE);
              }
              if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(trackInfoYear);
                textView.setVisibility(View.VISIBLE);
              }
            } else {
              if (labelView != null) {
                labelView.setVisibility(View.GONE);
              }
              if (lineView != null) {
                lineView.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }
            // Statistics section. showTrackInfo fills it only for results that are not empty.
            labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
              if (labelView != null) {
                labelView.setVisibility(View.VISIBLE);
              }
              if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
              }
            } else {
              if (labelView != null) {
                labelView.setVisibility(View.GONE);
              }
              if (lineView != null) {
                lineView.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }
            // Description section. The saved scroll position applies only when there is a
            // description to scroll.
            labelView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
              if (labelView != null) {
                labelView.setVisibility(View.VISIBLE);
              }
              if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                  // Posted so the scroll runs after layout, when the text's height is known.
                  scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }
              }
            } else {
              if (labelView != null) {
                labelView.setVisibility(View.GONE);
              }
              if (lineView != null) {
                lineView.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }

            }
          }
        }
        break;
      case DIALOG_GETTING_TRACK_DATA:
        // A local copy is used because failure paths clear the field while later code still needs
        // the item.
        final AudioItem pendingItem = this.pendingItem;
        if (pendingItem != null) {
          // Live streams are fetched by StreamMetadataTask, unless this uri matches lastBadHtml.
          // In that case the empty details are shown at once.
          if (pendingItem.sourceType.isLive()) {
            // live stream, fetch the stream metadata
            if (isNewTrackHtml(pendingItem.uri)) {
              this.pendingItem = pendingItem;
              AudioSourceListener targetListener = new AudioSourceListener(this, pendingItem);
              StreamMetadataTask task = new StreamMetadataTask(targetListener);
              this.trackInfoTask = task;
              task.execute(pendingItem.uri);
            } else {
              // showTrackInfo with AudioResult.empty() shows only the title, with no statistics.
              showTrackInfo(pendingItem, AudioResult.empty());
            }
          } else {
            // Other tracks read tags through AudioInfoCallback: bundled assets through an asset
            // descriptor, anything else by its uri.
            this.pendingItem = pendingItem;
            final AudioInfoCallback target = new AudioInfoCallback(this, pendingItem);
            // AssetManager.openFd works only on assets stored uncompressed. Others throw an
            // IOException and take the catch path.
            if (pendingItem.isAsset()) {
              AssetMetadataTask task = new AssetMetadataTask(target);
              this.trackInfoTask = task;
              try {
                String fileName = pendingItem.uri;
                String folder = playlist.folder;
                // Example: folder "music" and uri "intro.mp3" open "music/intro.mp3". A null or
                // empty folder opens "intro.mp3" directly.
                String targetFilePath = ((folder != null) && !"".equals(folder))
                    ? folder + "/" + fileName
                    : fileName;
                task.execute(getAssets().openFd(targetFilePath));
              }
              catch (IOException e) {
                e.printStackTrace();
                // State is cleared before the fallback is posted, so a config change does not
                // retry the failed asset.
                this.trackInfoTask = null;
                this.pendingItem = null;
                if (mainHandler != null) {
                  // AudioLoadRunnable gets the local item, since the field was just cleared.
                  mainHandler.post(new AudioLoadRunnable(this, pendingItem));
                }
              }
            } else {
              // Non-asset, non-live items pass their uri to FileMetadataTask.
              FileMetadataTask task = new FileMetadataTask(target);
              this.trackInfoTask = task;
              task.execute(pendingItem.uri);
            }
          }
        } else {
          // No pending item, for example after a restore that lost it. An error runnable is posted
          // instead.
          if (mainHandler != null) {
            mainHandler.post(new AudioInfoErrorRunnable(this));
          }
        }
        break;
    }
  }

  /**
   * Polls the service position into the seek bar and time label. It reschedules itself every 1000
   * ms for as long as the service reports playing.
   */
  private void updateProgress() {
    if (audioService != null) {
      if (seekBar != null) {
        int seekPosition = audioService.getPosition();
        // -1 means the service has no position. The label then shows 0:00.
        if (seekPosition != -1) {
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormat.format(seekPosition));
        } else {
          seekBar.setProgress(seekPosition);
          setCurrentTime("0:00");
        }
        // Polling stops on its own once playback stops. updatePlayerUi or a Playing broadcast
        // starts it again.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  }

  /**
   * Posted on the seek bar, so its callbacks run on the UI thread.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      updateProgress();
    }
  };

  /**
   * All three receivers use this in-process broadcast manager, so only broadcasts sent inside this
   * app reach them.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Sets up the controls and list, restores dialog and refresh state, reads the autoplay request,
   * and picks the playlist source. It is built from resources now, or loaded or expanded by the
   * manager and delivered by broadcast after onStart registers the receiver.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio593818_activity_title);

    // inflate the player control panel
    ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);
      // ViewStub.NO_ID lets the inflated root keep the id from its own layout.
      musicControls.setInflatedId(ViewStub.NO_ID);
      View music_layout = musicControls.inflate();
      if (music_layout == null) {
        // inflate failed, hide it
        musicControls.setVisibility(View.GONE);
      }
    }

    // The buttons are only looked up if not already found. The same lazy lookup is used in
    // setPlayPauseVisible.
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
    ImageButton b = (ImageButton) findViewById(R.id.prev);
    if (b != null) {
      b.setOnClickListener(this);
    }
    b = (ImageButton) findViewById(R.id.next);
    if (b != null) {
      b.setOnClickListener(this);
    }
    b = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (b != null) {
      b.setOnClickListener(this);
    }
    b = (ImageButton) findViewById(R.id.indicator_repeat);
    if (b != null) {
      b.setOnClickListener(this);
    }

    // connect to the recyclerview
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Fixed size lets RecyclerView skip relayout of itself when rows change.
    recyclerView.setHasFixedSize(true);
    listLayoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(listLayoutManager);

    // -1 marks the title id as not yet looked up.
    if (this.appTitleId == -1) {
      this.appTitleId = AppInfo.getTitleId(this);
    }

    boolean restoringTrackInfo;
    // Restores the track-details state saved by onSaveInstanceState. The keys here must match the
    // ones written there.
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      // The key string is shared with onSaveInstanceState and must stay identical in both places.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved pending item counts as restoring, so the saved playlist is then loaded with a
      // maximum age of 0 rather than one day.
      if (pendingItem != null) {
        restoringTrackInfo = true;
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
      // Restores the spinner request and the refresh action, so a rotation during an expansion
      // keeps the spinner.
      startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      // Read on every creation, including recreation after rotation, when the launching intent is
      // still attached.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // Only the track extra can request autoplay from here. The pending flag starts cleared.
    autoPlayPending = false;

    // If the playlist manager is not already running for this screen, the source is decided here.
    // Otherwise its pending result is awaited.
    if (!Audio593818_PlaylistManager.isActive(this)) {
      playlistExpandable =
          Playlist.isExpandable(this,
              R.array.Audio593818_track_types,
              R.array.Audio593818_track_files
          );
      // Expandable lists keep the refresh action and load a saved copy through the manager.
      if (playlistExpandable) {
        needRefresh = true;
        // a saved playlist up to one day old is used unless track info is being restored
        loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
      } else {
        // A fixed list is built right away from the four resource arrays, with no manager
        // involved.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.fileName = "Audio593818/playlist_0";
        Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
            R.array.Audio593818_track_files,
            R.array.Audio593818_track_titles,
            R.array.Audio593818_track_descriptions,
            R.array.Audio593818_track_types);
        // Playback advances automatically, and the current saved modes are applied.
        resourceBuilder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        // The class name becomes the playlist id, which isSamePlaylist comparisons with the
        // service's list rely on.
        resourceBuilder.playlistId = getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistView();
      }
    } else {
      // On a fresh start the flags are computed again. After recreation the restored values are
      // kept.
      if (savedInstanceState == null) {
        needRefresh = playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio593818_track_types,
            R.array.Audio593818_track_files);
      }
      // A running expansion shows the spinner again. It is hidden when the EXPANDED or ERROR
      // broadcast arrives.
      if (Audio593818_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // redirect audio output volume to media stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // Applies the theme default colors until the toolbar swatch supplies real ones.
    applyToolbarColors(-1);
  }

  /**
   * Colors the control bar. -1 means theme default. The play, pause, previous and next buttons and
   * the time and title text use activeColor, and the shuffle and repeat indicators start in
   * inactiveColor.
   */
  private void applyToolbarColors(int color) {
    // colors for the player controls; inactive indicators use a blended color
    if (color == -1) {
      // theme default
      int theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
      // A theme id of 0 leaves activeColor at its previous value.
      if (theme != 0) {
        int defaultColor = ThemeUtils.getBackgroundColor(this, theme);
        defaultColor = ThemeUtils.getContrastColor(defaultColor);
        activeColor = defaultColor;
      }
    } else {
      activeColor = color;
    }
    // inactiveColor equals activeColor unless a toolbar theme exists to blend against.
    int trimColor = activeColor;
    inactiveColor = trimColor;
    int theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      int backgroundColor = ThemeUtils.getBackgroundColor(this, theme);
      inactiveColor = ThemeUtils.getInactiveColor(backgroundColor, trimColor);
    }
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView titleText = (TextView) findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(activeColor);
    }
    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(activeColor);
    }

    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    // Indicators start inactive here. updateShuffleIndicator and updateRepeatIndicator recolor
    // them to match the modes.
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(activeColor);
    }

  }

  /**
   * Receives colors extracted from the toolbar. -1 for the primary color means none, and the bar
   * background is left as is.
   */
  @Override
  protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
    if (primaryColor != -1) {
      toolbarColor = primaryColor;
      LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
      if (controlBar != null) {
        controlBar.setBackgroundColor(toolbarColor);
      }
    }
    // accentColor may itself be -1, which selects the theme default in applyToolbarColors.
    applyToolbarColors(accentColor);
  }

  /**
   * Starts the BlinkTimer, which toggles the current time's visibility on each tick.
   */
  private void startBlink() {
    if (blinkHelper != null) {
      blinkHelper.start();
    }
  }

  /**
   * The view is made visible once currentTimeView has been found, which setCurrentTime does
   * lazily, so a blink cannot leave it hidden.
   */
  private void stopBlink() {
    if (blinkHelper != null) {
      blinkHelper.stop();
      if (currentTimeView != null) {
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * The seek bar may have been nulled by onStop, so it is looked up again before resetting.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * True only with a cache service, a non-empty file name, and the file present at the path the
   * service maps it to. It is called from the CacheSyncTask worker thread.
   */
  private boolean isCachedFileAvailable(String fileName) {
    return (cacheService != null)
        && (fileName != null)
        && (fileName.length() > 0)
        && new File(cacheService.getFilePath(fileName)).exists();
  }

  /**
   * Binds the player and cache services and registers the three receivers, all of which onStop
   * releases. It then syncs the control bar with whatever is known.
   */
  @Override
  public void onStart() {
    super.onStart();
    // The player type is re-read each time the screen becomes visible.
    playerType = PodcastPreferences.getPlayerType(this);
    // start the player service
    if (!serviceBound) {
      // Skipped while a bind is in flight, for example one started by playTrack.
      if (!bindPending) {
        bindPending = true;
        Intent intent = new Intent("com.renteNix.audio.action.START", null, this, AudioService.class);
        // Player type 0 travels with the START action used to bind.
        intent.putExtra("com.renteNix.extra.PLAYER_TYPE", 0);
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
    }
    // the cache service is bound while the screen is started
    if (!cacheBound) {
      // The bind result arrives in cacheConnection, which starts the row cache sync.
      bindService(new Intent("com.renteNix.AudioCache.action.START", null, this, AudioCacheService.class),
          cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Registration happens only when the field is null. onStop nulls it after unregistering, so a
    // receiver is never registered twice.
    if (audioServiceReceiver == null) {
      IntentFilter musicFilter;
      musicFilter = new IntentFilter("com.renteNix.broadcast.STATE_CHANGED");
      musicFilter.addAction("com.renteNix.broadcast.NOW_PLAYING_TEXT_CHANGED");
      musicFilter.addAction("com.renteNix.broadcast.POSITION_CHANGED");
      musicFilter.addAction("com.renteNix.broadcast.TRACK_CHANGED");
      musicFilter.addAction("com.renteNix.broadcast.ERROR");
      musicFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, musicFilter);
      }
    }

    // Receives the ringtone service's RINGTONE_SET and ERROR actions.
    if (setRingtoneReceiver == null) {
      IntentFilter musicFilter;
      musicFilter = new IntentFilter("com.renteNix.SetRingtoneService.RINGTONE_SET");
      musicFilter.addAction("com.renteNix.SetRingtoneService.ERROR");
      musicFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, musicFilter);
      }
    }

    // Registered before any manager broadcast can be handled. Results sent while the screen is
    // stopped are not received.
    if (playlistManagerReceiver == null) {
      IntentFilter musicFilter;
      musicFilter = new IntentFilter("com.renteNix.Audio593818.PlaylistManager.broadcast.PLAYLIST_LOADED");
      musicFilter.addAction("com.renteNix.Audio593818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      musicFilter.addAction("com.renteNix.Audio593818.PlaylistManager.broadcast.PLAYLIST_SAVED");
      musicFilter.addAction("com.renteNix.Audio593818.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      musicFilter.addAction("com.renteNix.Audio593818.PlaylistManager.broadcast.ERROR");
      musicFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, musicFilter);
      }
    }

    // Runs before a bind completes, so it usually shows the idle state first and
    // onServiceConnected refreshes it.
    updatePlayerUi();
  }

  /**
   * For expandable lists, picks up work the manager finished while the screen was stopped:
   * EXPANDED triggers a new expansion, and SAVED reloads a copy up to one day old.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.onActivityRestart();
      PlaylistStatus status = Audio593818_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      // 86400000 ms is 24 × 60 × 60 × 1000, one day.
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saved on every pause, so a later refreshPlaylistView can scroll back to the same row.
    saveScrollPosition();
    retainedInstance = false;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
  }

  /**
   * Releases everything onStart acquired, saving an expandable playlist first. The order within
   * is: save, cancel the sync, unbind both services, unregister the receivers.
   */
  @Override
  public void onStop() {
    super.onStop();
    // save the playlist to disk if expandable
    if (playlistExpandable) {
      // The save is skipped while the manager reports it is working.
      if (!Audio593818_PlaylistManager.isWorking(this)) {
        savePlaylist();
      }
    }
    // Cancelled before unbinding, so its loop stops reading the cache service.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // cacheService itself is not cleared.
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    // A pending bind is unbound as well, since bindService was already called and the connection
    // must be released.
    if (serviceBound || bindPending) {
      unbindService(playerConnection);
      serviceBound = false;
      bindPending = false;
    }
    // Each receiver is unregistered and nulled, so onStart can register fresh ones.
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Cached views are dropped and looked up again after restart. A null titleView also makes
    // updatePlayerUi retake the service's title.
    titleView = null;
    seekBar = null;
    // hide the progress
    hideRefreshAction();
  }

  /**
   * Cancels a running metadata fetch and drops the service reference before the activity goes
   * away.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;
    // onServiceDisconnected does not clear this reference, so it is cleared here.
    audioService = null;
    super.onDestroy();
  }

  /**
   * Marks the instance as passing through a configuration change. onPause resets the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the track-details and refresh state that onCreate restores. Keys must match those read
   * there.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // An in-flight metadata request survives recreation, and onCreate treats it as restoring track
    // info.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is captured only while the dialog shows. Otherwise the key is not written
    // and onCreate reads 0.
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    // The spinner request and refresh flags let a rotation during an expansion restore the same
    // menu state.
    outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Asks the manager service to rebuild the playlist from the resource arrays and save it. The
   * result arrives as PLAYLIST_EXPANDED or ERROR.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.renteNix.Audio593818.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio593818_PlaylistManager.class);
    // A builder with the file name, id and current modes, but no resource arrays, goes into the
    // static pending slot for the manager to start from.
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.fileName = "Audio593818/playlist_0";
    builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.playlistId = getClass().getName();
    // The slot is filled before startService, so it is ready when the manager reads it.
    // savePlaylist uses the same slot.
    Audio593818_PlaylistManager.setPendingPlaylist(builder.build());
    expandIntent.putExtra("com.renteNix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio593818_track_files);
    expandIntent.putExtra("com.renteNix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio593818_track_titles);
    expandIntent.putExtra("com.renteNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio593818_track_descriptions);
    expandIntent.putExtra("com.renteNix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio593818_track_types);
    expandIntent.putExtra("com.renteNix.PlaylistManager.extra.FILENAME", "Audio593818_playlist.json");
    // The manager saves after expanding, which is why the EXPANDED handler does not call
    // savePlaylist.
    expandIntent.putExtra("com.renteNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    // The spinner shows now, or waits for onCreateOptionsMenu if the menu does not exist yet.
    startService(expandIntent);
    showRefreshAction();
  }

  /**
   * Points the adapter at the current playlist, restores the scroll position, then fires any
   * pending autoplay once a service is bound.
   */
  private void refreshPlaylistView() {
    // Nothing runs before onCreate has found the list view.
    if (recyclerView == null) {
      return;
    }
    // refresh the list
    if (recyclerView.getAdapter() == null) {
      // The first call creates the adapter with this activity as context, row-click listener and
      // context-menu listener. Later calls only swap the playlist.
      recyclerView.setAdapter(
        new PlaylistAdapter(this,
            this,
            this,
            this.playlist,
            R.layout.audio_list_row_audio593818));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // Restores the row saved at the last pause or refresh.
    restoreScrollPosition();
    if (playlist != null) {
      if (audioService != null) {
        // Autoplay waits for a bound service. It fires when the service is stopped, or paused on
        // another playlist. autoPlayTrack is consumed either way, and autoPlayPending is cleared
        // after an attempt.
        if (autoPlayTrack >= 0) {
          boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped()
              || (audioService.isPaused() && !samePlaylist)) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
        } else if (autoPlayPending) {
          boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped()
              || (audioService.isPaused() && !samePlaylist)) {
            playTrack(0);
          }
        } else {
          // With nothing pending, the method returns before the clear below.
          return;
        }
        // The pending flag is cleared after an attempt, whether or not playback started.
        autoPlayPending = false;
      }
    }
  }

  // music service ui state refresh
  private void updatePlayerUi() {
    // Looked up again on every call, since onStop nulls it.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // When no service is bound, or it plays another playlist, the bar shows an idle state:
      // disabled seek bar, 0:00 times, the no-track title, and no blinking.
      if ((audioService == null) || !isPlayingThisPlaylist()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setPlayPauseVisible(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        // The seek bar is enabled and gets a listener below even when the service has no track.
        seekBar.setEnabled(true);
        // Duration becomes the seek bar maximum, so positions from the service map directly onto
        // progress.
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The service's title is only applied when no title view is cached yet or the current
          // text is the no-track string. An error message set by a broadcast is therefore kept.
          if (titleView != null) {
            if ((statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
              setTrackTitle(audioService.getNowPlayingText());
            }
          } else {
            setTrackTitle(audioService.getNowPlayingText());
          }
          // -1 means no position is known, shown as 0:00.
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormat.format(seekPosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int seekDuration = audioService.getDuration();
          if (seekDuration != -1) {
            setTotalTime(TimeFormat.format(seekDuration));
          } else {
            setTotalTime("0:00");
          }
          // Starts the one-second progress polling while playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        // A new listener is installed on each refresh. The newest one is the only one in effect.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          @Override
          public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
            // Only user drags seek, and only while this playlist is the one playing. The time
            // label follows the drag whenever a service is bound.
            if (fromUser) {
              if (audioService != null) {
                // seek only if this playlist is the one playing
                if (isPlayingThisPlaylist()) {
                  audioService.seekTo(position);
                }
                setCurrentTime(TimeFormat.format(position));
              }
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        // Shows pause while playing and play otherwise.
        setPlayPauseVisible(audioService.isPlaying());
      }
    }
  }


  /**
   * Whether the refresh action stays in the options menu. It is set for expandable playlists and
   * saved across recreation.
   */
  private boolean needRefresh;
  /**
   * Remembers a spinner request made before the menu existed. onCreateOptionsMenu honours it.
   */
  private boolean startProgressPending;
  /**
   * Null before the menu is created or when the refresh item was removed. The spinner methods then
   * only record the request.
   */
  private MenuItem refreshItem;

  /**
   * Replaces the refresh icon with a progress layout, or defers the swap until onCreateOptionsMenu
   * runs.
   */
  private void showRefreshAction() {
    if (refreshItem != null) {
      // Setting an action view puts the spinner layout where the refresh icon was.
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      startProgressPending = false;
    } else {
      // waiting for onCreateOptionsMenu
      startProgressPending = true;
    }
  }

  /**
   * Restores the refresh icon and drops any deferred spinner request.
   */
  private void hideRefreshAction() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
    }
    startProgressPending = false;
  }

  /**
   * True only with a bound service and a loaded playlist whose isSamePlaylist matches the
   * service's list. Nearly every control and broadcast is gated on it.
   */
  private boolean isPlayingThisPlaylist() {
    return (audioService != null)
        && (playlist != null)
        && (playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Empty or null messages are ignored. One Toast instance is reused, and only its text changes
   * between shows.
   */
  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
      if (statusToast == null) {
        statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (statusToast != null) {
        statusToast.setText(message);
        statusToast.show();
      }
    }
  }

  /**
   * The view is looked up lazily and cached, so calls before the layout has it do nothing.
   */
  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Same lazy lookup. stopBlink relies on this field to make the label visible again.
   */
  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Records the text even when the view is missing. The receivers and onSaveInstanceState rely on
   * statusText matching what should show.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Exactly one of play and pause is visible. Pause needs both a playing request and this playlist
   * being the service's.
   */
  private void setPlayPauseVisible(boolean playing) {
    // Example: the service plays another screen's list and a Playing broadcast asks for pause.
    // isPlayingThisPlaylist is false, so play stays visible.
    boolean showPause = playing && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Asks the manager to read the saved playlist file. A copy older than maxAgeMillis, or a missing
   * one, comes back as PLAYLIST_NOT_LOADED, which starts an expansion.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent loadIntent = new Intent("com.renteNix.Audio593818.PlaylistManager.action.LOAD", null,
        this, Audio593818_PlaylistManager.class);
    loadIntent.putExtra("com.renteNix.PlaylistManager.extra.FILENAME", "Audio593818_playlist.json");
    // onCreate passes 0 while restoring track info and one day otherwise. onRestart also passes
    // one day.
    loadIntent.putExtra("com.renteNix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * Has the manager write the current playlist to this screen's JSON file. A failure arrives as an
   * ERROR broadcast with ERROR_SAVING.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.renteNix.Audio593818.PlaylistManager.action.SAVE", null,
        this, Audio593818_PlaylistManager.class);
    saveIntent.putExtra("com.renteNix.PlaylistManager.extra.FILENAME", "Audio593818_playlist.json");
    // hand the current playlist to the playlist manager
    Audio593818_PlaylistManager.setPendingPlaylist(playlist);
    // The pending slot was filled just above, before the service starts.
    startService(saveIntent);
  }

  /**
   * Redraws the shuffle indicator. Only SHUFFLE uses activeColor, and every other mode resets the
   * icon and uses inactiveColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton imageButton;
    imageButton = ((ImageButton) findViewById(R.id.indicator_shuffle));
    if (imageButton != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          imageButton.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        // SHUFFLE only recolors and keeps whatever drawable is already set.
        case SHUFFLE: {
          imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        break;
        default:
          imageButton.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Redraws the repeat indicator. ONE_TRACK switches to the repeat-one icon, and OFF and unknown
   * modes use inactiveColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView imageView;
    imageView = ((ImageView) findViewById(R.id.indicator_repeat));
    if (imageView != null) {
      switch (repeatMode) {
        case OFF:
          imageView.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        // ONE_TRACK and ALL_TRACKS both end in activeColor. Only the icon tells them apart.
        case ONE_TRACK:
          imageView.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          imageView.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(
              ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
          imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          imageView.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Handles the control bar buttons. Play, pause and stop go to the service as intents, previous
   * and next go to the service only for this playlist, and the indicators cycle the modes.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      // Play hands the service this playlist and plays its selected index, or 0 without a
      // playlist.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(),
              null, this, audioService.getClass());
          intent.putExtra("com.renteNix.extra.TRACK_INDEX", (playlist != null)
              ? playlist.getCurrentIndex()
              : 0);
          intent.putExtra("com.renteNix.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventTag();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(),
                                  null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(),
                                  null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // When another playlist plays, the buttons only move this list's selection and redraw it,
        // without starting playback.
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(),
                                  null, this, audioService.getClass()));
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
      } else if (id == R.id.next) {
        // Next uses the playlist's MANUAL advance, which may behave differently from automatic
        // advance at the end of the list.
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getNextAction(),
                                  null, this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE with a confirmation toast.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting each new mode.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Hands a track to SetRingtoneService as ringtone (1), notification (2) or alarm (4), after
   * checking storage, the playlist, the item and the device. Each failure shows a toast.
   */
  private void setTrackAs(int track, int rtype) {
    // the sound file is copied to external storage
    if (isStorageMounted()) {
      String error = "";
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(track)) {
          item = playlist.getItem(track);
        }
        if (item != null) {
          // Live streams cannot be set. The error names the sound type.
          if (!item.sourceType.isLive()) {
            // Ringtones need a phone. Notification and alarm sounds are allowed on any device.
            if ((isPhoneDevice()) || (rtype != 1)) {
              Intent intent;
              intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.renteNix.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.renteNix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.renteNix.SetRingtoneService.RINGTONE_TYPE", rtype);
              startService(intent);
              return;
            }
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // Example: a live stream chosen as an alarm formats the error with the alarm sound name
          // from getSoundTypeName(4).
          error = getString(R.string.unable_to_set_live_stream, getSoundTypeName(rtype));
        } else {
          error = getString(R.string.error_could_not_get_selected_item);
        }
      } else {
        error = getString(R.string.error_no_playlist);
      }
      Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    } else {
      // Without mounted external storage nothing is sent to the service.
      String errorMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(rtype));
      Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }

  }

  /**
   * A missing TelephonyManager counts as a phone, so only a device reporting PHONE_TYPE_NONE is
   * excluded.
   */
  private boolean isPhoneDevice() {
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (manager == null)
        || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Maps sound types 1, 2 and 4 to display names. Any other value throws IllegalArgumentException,
   * so callers may pass only these three.
   */
  private String getSoundTypeName(int type) {
    String soundType;
    switch (type) {
      case 1:
        soundType = getString(R.string.ringtone);
        break;
      case 2:
        soundType = getString(R.string.notification_sound);
        break;
      case 4:
        soundType = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return soundType;
  }

  /**
   * True only in the MEDIA_MOUNTED state. Read-only and removed media count as unavailable.
   */
  private static boolean isStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Builds share text for an item: the title with its details in parentheses and the uri if it has
   * a URL, or the bare uri when there is no title. The result is always wrapped in the
   * listening-to string.
   */
  private String buildShareText(AudioItem item) {
    String nowPlaying = "";
    if (item != null) {
      String text = item.title;
      if ((text != null) && (text.length() > 0)) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Example: title "Song", artist "Band", no album, year "1999" gives "Song (Band, 1999)".
        // With only an album it is "Song (Album)".
        if (hasArtist || hasAlbum || hasYear) {
          String itemText = text + " (";
          if (hasArtist) {
            itemText += artist;
            if (hasAlbum) {
              itemText += ", " + album;
            }
            if (hasYear) {
              itemText += ", " + year;
            }
          } else if (hasAlbum) {
            itemText += album;
            if (hasYear) {
              itemText += ", " + year;
            }
          } else if (hasYear) {
            itemText += year;
          }
          itemText += ")";
          text = itemText;
        }
        // A URL item adds a space and its uri after the title text.
        if (item.hasUrl()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += item.uri;
        }
        nowPlaying = text;
      } else {
        // Without a title, a non-empty uri is the whole text. Otherwise the text stays empty.
        text = item.uri;
        if ((text != null) && (text.length() > 0)) {
          nowPlaying = item.uri;
        }
      }
    }
    // Even an empty text is wrapped, so a null item still returns the formatted listening-to
    // string.
    nowPlaying = getString(R.string.listening_to, nowPlaying);
    return nowPlaying;
  }

}
