/*
 * Reads the player type from a private preferences file by its stored enum name.
 */
package com.renteNix;

import android.content.Context;

/** The player settings kept in shared preferences. */
public class PodcastPreferences {

  /** The player type that is set, STREAM when none is. */
  public static PlayerType getPlayerType(Context context) {
    String name = context.getSharedPreferences("com.renteNix.PodcastPreferences", Context.MODE_PRIVATE)
        .getString("PLAYER_TYPE", PlayerType.STREAM.name());
    // A stored name that is not a PlayerType throws IllegalArgumentException.
    return PlayerType.valueOf(name);
  }
}
