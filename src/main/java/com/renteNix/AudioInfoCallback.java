/*
 * Turns a track-info result into the activity's track info fields and dialog, treating a null
 * result as a track without tags.
 */
package com.renteNix;

/**
 * Fills the track info fields from a track's tags and shows the track info dialog; without tags,
 * artist, album and year stay blank.
 */
final class AudioInfoCallback implements TrackInfoCallback {
  private final Audio593818 activity;
  private final AudioItem item;

  AudioInfoCallback(Audio593818 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public void onTrackInfo(TrackInfo trackInfo) {
    // The pending task and item are cleared first, and the scroll position is reset so the dialog
    // opens at the top.
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.pendingItem = null;
    activity.trackInfoTitle = item.title;
    // A null trackInfo, as AudioLoadRunnable passes, leaves these three empty rather than null.
    activity.trackInfoArtist = (trackInfo != null) ? trackInfo.artist : "";
    activity.trackInfoAlbum = (trackInfo != null) ? trackInfo.album : "";
    activity.trackInfoYear = (trackInfo != null) ? trackInfo.year : "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
