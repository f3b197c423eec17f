/*
 * A single-method callback; note the order: title, album, artist, year.
 */
package com.renteNix;

/**
 * Receives the tags of a track; a tag that could not be read is null.
 */
public interface TrackMetadataListener {
  void onMetadataLoaded(String title, String album, String artist, String year);
}
