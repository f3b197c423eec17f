/*
 * Mutable record of one cached track's download state; keys the cache does not know all share a
 * single empty instance whose status is NONE.
 */
package com.renteNix;

/**
 * One entry of the audio cache: the state of a track's download.
 */
public class CacheItem {

  public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

  private static final CacheItem EMPTY = new CacheItem();

  /** Whether the downloaded file is kept. */
  boolean pinned;
  /** Name of the entry's file in the cache folder; null before a download is queued. */
  String fileName;
  Status status = Status.NONE;
  int progress;

  /** The entry of a key that the cache does not know. */
  static CacheItem empty() {
    return EMPTY;
  }
}
