/*
 * A single-method interface, so a lambda can serve as the callback.
 */
package com.renteNix;

/**
 * Receives the tags of a track, or null when they could not be read.
 */
public interface TrackInfoCallback {
  void onTrackInfo(TrackInfo trackInfo);
}
