/*
 * A plain holder with package-visible fields and no behaviour of its own.
 */
package com.renteNix;

/**
 * The tags of a track's file; a tag the file lacks is null.
 */
public class TrackInfo {
  String title;
  String artist;
  String album;
  String year;
}
