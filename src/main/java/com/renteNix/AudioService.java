package com.renteNix;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the screens' playlists.
 */
public class AudioService extends Service {

  /** Player state; the names travel in the STATE extra. */
  public enum PlaybackState { Preparing, Stopped, Playing, Paused }

  /** A playlist manager loaded a fresh playlist (called on its worker thread). */
  static void onPlaylistLoaded(Playlist playlist) {
  }

  /** A playlist manager expanded the given playlist (called with the playlist before expansion). */
  static void onPlaylistExpanded(Playlist playlist) {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
