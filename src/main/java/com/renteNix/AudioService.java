/*
 * Foreground playback service that keeps one MediaPlayer and a current playlist, and mirrors its
 * state into that playlist. A PLAY for another playlist id is parked while that playlist's manager
 * is asked to load it. A local receiver resumes the request once the manager's PLAYLIST_LOADED
 * broadcast arrives and onPlaylistLoaded has stored the playlist. Each play releases the old
 * player, announces the track and prepares asynchronously; playback starts in onPrepared, and
 * completion follows the repeat mode. Every state change is broadcast and drives the foreground
 * notification.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the screens' playlists with MediaPlayer: assets (from the playlist's folder), files,
 * http files and live streams. Screens bind to it with ACTION_START and send it the play,
 * pause, stop, previous and next actions; it answers with local broadcasts and shows a
 * notification while a track plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  /** Player state; the names travel in the STATE extra. */
  public enum PlaybackState { Preparing, Stopped, Playing, Paused }

  private static final String ACTION_PLAY = "com.renteNix.audio.action.PLAY";
  private static final String ACTION_PAUSE = "com.renteNix.audio.action.PAUSE";
  private static final String ACTION_STOP = "com.renteNix.audio.action.STOP";
  private static final String ACTION_NEXT = "com.renteNix.audio.action.NEXT";
  private static final String ACTION_PREVIOUS = "com.renteNix.audio.action.PREVIOUS";
  private static final String NOTIFICATION_CHANNEL = "audio_playback";
  private static final int NOTIFICATION_ID = 1;

  /** The last playlist a manager loaded fresh. */
  private static volatile Playlist loadedPlaylist;
  /** Activity class of each playlist id, as the screens' skeleton playlists name it. */
  private static final Map<String, String> owners = new HashMap<String, String>();

  /** Position in ms the next track starts at, when autostart is on. */
  int startIndex;
  /**
   * Set by screens through setAutoStart; onPrepared seeks to startIndex only when this is on.
   */
  private boolean autoStart;
  private Playlist playlist;
  /**
   * Repeat mode used while no playlist is set; once one is, the playlist's own mode is what
   * getRepeatMode returns.
   */
  private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
  /**
   * At most one player exists at a time: every play and failure releases the old one first, and
   * callbacks from any other instance are ignored.
   */
  private MediaPlayer player;
  private PlaybackState state = PlaybackState.Stopped;
  private AudioItem currentItem;
  private String nowPlayingText = "";
  /** A PLAY request waiting for its playlist manager to load the playlist. */
  private Intent waitingPlay;
  /**
   * Created and registered once, for the manager prefix of the first waiting request, and
   * unregistered in onDestroy.
   */
  private BroadcastReceiver loadReceiver;
  private LocalBroadcastManager broadcaster;

  /** A playlist manager loaded a fresh playlist (called on its worker thread). */
  static void onPlaylistLoaded(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  /**
   * A playlist manager expanded the given playlist (called with the playlist before expansion):
   * the expanded one keeps its id, and the owner screen is remembered for it.
   */
  static void onPlaylistExpanded(Playlist playlist) {
    // Both the id and the class name are needed; a later expansion with the same id replaces the
    // owner.
    if (playlist != null && playlist.playlistId != null && playlist.activityClassName != null) {
      // The map is static and shared by all callers, so every read and write locks on it.
      synchronized (owners) {
        owners.put(playlist.playlistId, playlist.activityClassName);
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
    // Notification channels exist only from Android 8.0; on older versions the channel id given to
    // the builder is ignored.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
          new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.audio_playback_notification_channel),
              NotificationManager.IMPORTANCE_LOW));
    }
  }

  @Override
  public void onDestroy() {
    // Releases the player and the load receiver so that neither outlives the service.
    releasePlayer();
    if (loadReceiver != null) {
      broadcaster.unregisterReceiver(loadReceiver);
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Every bind gets a fresh ServiceBinder wrapping this instance.
    return new ServiceBinder<AudioService>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = (intent != null) ? intent.getAction() : null;
    if (ACTION_PLAY.equals(action)) {
      String playlistId = intent.getStringExtra("com.renteNix.extra.PLAYLIST_ID");
      // A PLAY naming a different playlist than the current one, or arriving while no playlist is
      // set, waits for that playlist to load; a PLAY without an id uses the current playlist.
      if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
        waitForPlaylist(intent);
      } else {
        // Without TRACK_INDEX the current index is replayed or resumed, or index 0 is used when no
        // playlist is set.
        int index = intent.getIntExtra("com.renteNix.extra.TRACK_INDEX",
            (playlist != null) ? playlist.getCurrentIndex() : 0);
        // Resuming happens only when the paused track is the one asked for: paused at index 2, a
        // PLAY with index 2 resumes and a PLAY with index 3 starts track 3 anew.
        if (state == PlaybackState.Paused && playlist != null && index == playlist.getCurrentIndex()) {
          resume();
        } else {
          play(index);
        }
      }
    } else if (ACTION_PAUSE.equals(action)) {
      pause();
    } else if (ACTION_STOP.equals(action)) {
      stop();
    } else if (ACTION_NEXT.equals(action) && playlist != null) {
      playlist.advance(Playlist.AdvanceReason.MANUAL);
      play(playlist.getCurrentIndex());
    } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
      playlist.previous();
      play(playlist.getCurrentIndex());
    }
    // Not sticky, so the system does not restart the service on its own after killing it.
    return START_NOT_STICKY;
  }

  /** Asks the request's playlist manager to load the playlist, and plays once it is loaded. */
  private void waitForPlaylist(Intent request) {
    String prefix = request.getStringExtra("com.renteNix.extra.PLAYLIST_MANAGER_PREFIX");
    PendingIntent load = request.getParcelableExtra("com.renteNix.extra.PLAYLIST_LOAD_INTENT");
    // Without a manager prefix and a load intent there is no way to get the playlist, so an error
    // is broadcast and nothing plays.
    if (prefix == null || load == null) {
      broadcastError(getString(R.string.error_no_playlist));
      return;
    }
    // Only the latest waiting request is kept; an earlier one still waiting is dropped.
    waitingPlay = request;
    if (loadReceiver == null) {
      loadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          // The load broadcast only signals; the playlist itself comes from the static field set
          // by onPlaylistLoaded, and it must carry the requested id or the request keeps waiting.
          Playlist loaded = loadedPlaylist;
          Intent request = waitingPlay;
          if (request != null && loaded != null
              && loaded.playlistId != null
              && loaded.playlistId.equals(request.getStringExtra("com.renteNix.extra.PLAYLIST_ID"))) {
            waitingPlay = null;
            setPlaylist(loaded);
            // Defaults to the first track when the request names no index.
            play(request.getIntExtra("com.renteNix.extra.TRACK_INDEX", 0));
          }
        }
      };
      IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      broadcaster.registerReceiver(loadReceiver, filter);
    }
    try {
      // Sending the load intent asks the manager to load; the receiver above takes over when the
      // manager broadcasts.
      load.send();
    } catch (PendingIntent.CanceledException e) {
      // A cancelled load intent leaves nothing to wait for.
      waitingPlay = null;
      broadcastError(getString(R.string.error_no_playlist));
    }
  }

  private void play(int index) {
    // Releasing first means only one MediaPlayer holds audio resources at any time.
    releasePlayer();
    // No playlist, or no item at the index, stops playback instead.
    AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
    if (item == null) {
      stop();
      return;
    }
    playlist.setCurrentIndex(index);
    currentItem = item;
    // A missing or empty title falls back to the uri, in both the broadcast and the notification.
    nowPlayingText = (item.title != null && item.title.length() > 0) ? item.title : item.uri;
    broadcast(new Intent("com.renteNix.broadcast.TRACK_CHANGED"));
    broadcast(new Intent("com.renteNix.broadcast.NOW_PLAYING_TEXT_CHANGED")
        .putExtra("com.renteNix.extra.NOW_PLAYING_TEXT", nowPlayingText));
    // Preparing is broadcast but leaves the notification as it was.
    setState(PlaybackState.Preparing);
    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try {
      if (item.isAsset()) {
        String folder = playlist.folder;
        // Asset uris are relative to the playlist folder: folder "p1" and uri "a.mp3" open
        // "p1/a.mp3", while an empty folder opens the uri as is.
        AssetFileDescriptor afd = getAssets().openFd(
            (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // The descriptor can be closed once setDataSource has returned, since the player no longer
        // needs it.
        afd.close();
      } else {
        player.setDataSource(item.uri);
      }
      // Preparation runs asynchronously, so slow sources do not block the main thread; onPrepared
      // or onError follows.
      player.prepareAsync();
    } catch (IOException | RuntimeException e) {
      // A failure to open the source stops playback and broadcasts the exception's message, or the
      // uri when the exception has none.
      fail(e.getMessage() != null ? e.getMessage() : item.uri);
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    // Callbacks from a player that play has already replaced are ignored.
    if (mp != player) {
      return;
    }
    // startIndex is a position in ms and is used only once: it is cleared even when autostart is
    // off, so a later track starts from 0.
    if (autoStart && startIndex > 0) {
      mp.seekTo(startIndex);
    }
    startIndex = 0;
    mp.start();
    setState(PlaybackState.Playing);
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    if (mp != player || playlist == null) {
      return;
    }
    Playlist.RepeatMode mode = getRepeatMode();
    // ONE_TRACK replays the same index, OFF stops after the last track, and any other mode
    // advances as the playlist decides.
    if (mode == Playlist.RepeatMode.ONE_TRACK) {
      play(playlist.getCurrentIndex());
    } else if (mode == Playlist.RepeatMode.OFF && playlist.isLast()) {
      stop();
    } else {
      // Advancing after a track ends on its own uses the same MANUAL reason as the NEXT action.
      playlist.advance(Playlist.AdvanceReason.MANUAL);
      play(playlist.getCurrentIndex());
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    // The message names the uri and the two MediaPlayer codes, for example "x.mp3 (1, 0)".
    fail(currentItem != null ? currentItem.uri + " (" + what + ", " + extra + ")" : "MediaPlayer error " + what);
    // Returning true marks the error as handled, so MediaPlayer does not go on to call
    // onCompletion.
    return true;
  }

  private void fail(String message) {
    releasePlayer();
    setState(PlaybackState.Stopped);
    broadcastError(message);
  }

  private void pause() {
    // Pausing applies only while playing; in any other state the request is ignored.
    if (player != null && state == PlaybackState.Playing) {
      player.pause();
      setState(PlaybackState.Paused);
    }
  }

  private void resume() {
    // Reached only from onStartCommand in the Paused state, which pause enters only while a player
    // exists.
    player.start();
    setState(PlaybackState.Playing);
  }

  private void stop() {
    // Also used for an invalid track, so it may run with no player, in which case releasing does
    // nothing.
    releasePlayer();
    setState(PlaybackState.Stopped);
  }

  private void releasePlayer() {
    if (player != null) {
      // A released player cannot be reused, so the field is cleared and the next play builds a new
      // one.
      player.release();
      player = null;
    }
  }

  private void setState(PlaybackState newState) {
    state = newState;
    if (playlist != null) {
      // The state is copied into the current playlist as well as broadcast.
      playlist.playerState = newState;
    }
    broadcast(new Intent("com.renteNix.broadcast.STATE_CHANGED")
        .putExtra("com.renteNix.extra.STATE", newState.name())
        .putExtra("com.renteNix.extra.PLAYER_TYPE", 0));
    // Playing and Paused keep the service in the foreground with a notification; Stopped leaves
    // the foreground and removes it; Preparing changes neither.
    if (newState == PlaybackState.Playing || newState == PlaybackState.Paused) {
      showNotification();
    } else if (newState == PlaybackState.Stopped) {
      stopForeground(true);
    }
  }

  /** The notification of the playing track; a tap opens its screen. */
  private void showNotification() {
    // A tap reopens the owning screen with the current track index; SINGLE_TOP reuses that screen
    // when it is already on top.
    Intent open = new Intent().setClassName(this, getOwner(playlist));
    open.putExtra("fromNotification", true);
    open.putExtra("AutoPlayTrack", playlist.getCurrentIndex());
    open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // The icon and the ongoing flag follow the state, so only a paused notification can be swiped
    // away.
    Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
        .setSmallIcon(state == PlaybackState.Playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
        .setContentTitle(nowPlayingText)
        .setContentIntent(PendingIntent.getActivity(this, 0, open, 0))
        .setOngoing(state == PlaybackState.Playing)
        .build();
    // Called on every change to Playing or Paused, so the same notification id is updated in
    // place.
    startForeground(NOTIFICATION_ID, notification);
  }

  /** The screen of a playlist: its own class name, the one its skeleton named, or its id. */
  private static String getOwner(Playlist playlist) {
    if (playlist.activityClassName != null) {
      return playlist.activityClassName;
    }
    synchronized (owners) {
      String owner = owners.get(playlist.playlistId);
      // With the id as fallback, the id itself must then be a class name for the tap to open a
      // screen.
      return (owner != null) ? owner : playlist.playlistId;
    }
  }

  private void broadcastError(String message) {
    broadcast(new Intent("com.renteNix.broadcast.ERROR").putExtra("com.renteNix.extra.ERROR_MESSAGE", message));
  }

  private void broadcast(Intent intent) {
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcaster.sendBroadcast(intent);
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
  }

  /** Turns resuming at startIndex on or off. */
  public void setAutoStart(boolean autoStart) {
    this.autoStart = autoStart;
  }

  public PlaybackState getState() {
    return state;
  }

  public boolean isPlaying() {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused() {
    return state == PlaybackState.Paused;
  }

  public boolean isStopped() {
    return state == PlaybackState.Stopped;
  }

  /** Whether the current track comes over the network. */
  public boolean isStreaming() {
    return currentItem != null && currentItem.isStreamable();
  }

  /** Whether a track is loaded in the player. */
  public boolean hasTrack() {
    return player != null && state != PlaybackState.Stopped;
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public String getNowPlayingText() {
    return nowPlayingText;
  }

  /** Position in ms, -1 when unknown. */
  public int getPosition() {
    // Only Playing and Paused have a prepared player to ask; every other state gives -1.
    return (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getCurrentPosition() : -1;
  }

  /** Duration in ms, -1 when unknown (as for a live stream). */
  public int getDuration() {
    // Live streams give -1 because they have no end.
    boolean known = (state == PlaybackState.Playing || state == PlaybackState.Paused)
        && !currentItem.sourceType.isLive();
    return known ? player.getDuration() : -1;
  }

  public void seekTo(int ms) {
    // Seeking in any other state is ignored and broadcasts nothing.
    if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
      player.seekTo(ms);
      broadcast(new Intent("com.renteNix.broadcast.POSITION_CHANGED").putExtra("com.renteNix.extra.SEEK_POSITION", ms));
    }
  }

  public Playlist.ShuffleMode getShuffleMode() {
    // With no playlist the mode reads as SEQUENTIAL.
    return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  public void setRepeatMode(Playlist.RepeatMode mode) {
    // Kept here as the value used while no playlist is set, and also written into the current
    // playlist when there is one.
    repeatMode = mode;
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
  }

  public Playlist.RepeatMode getRepeatMode() {
    return (playlist != null) ? playlist.repeatMode : repeatMode;
  }

  public String getPlayAction() {
    return ACTION_PLAY;
  }

  public String getPauseAction() {
    return ACTION_PAUSE;
  }

  public String getStopAction() {
    return ACTION_STOP;
  }

  public String getNextAction() {
    return ACTION_NEXT;
  }

  public String getPreviousAction() {
    return ACTION_PREVIOUS;
  }
}
