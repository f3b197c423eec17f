/*
 * Declares the listener through which status changes of cache entries are reported, one key at a
 * time.
 */
package com.renteNix;

/**
 * A controller of the audio cache.
 */
public interface CacheController {

  /** Told of every status change of a cache entry. */
  interface CacheListener {
    void onStatusChanged(String key, CacheItem.Status status);
  }
}
