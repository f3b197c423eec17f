/*
 * Runnable that reuses AudioInfoCallback with no tags, so the dialog shows only the item's title
 * and description from the playlist.
 */
package com.renteNix;

/**
 * Shows the track info dialog with what the playlist knows of a track whose file could not be
 * opened: its title and description.
 */
final class AudioLoadRunnable implements Runnable {
  private final Audio593818 activity;
  private final AudioItem item;

  AudioLoadRunnable(Audio593818 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public void run() {
    new AudioInfoCallback(activity, item).onTrackInfo(null);
  }
}
