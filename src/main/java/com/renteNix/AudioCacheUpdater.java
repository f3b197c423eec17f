/*
 * Marks one track as downloaded in an audio cache map and saves the map, on a worker thread behind
 * a foreground notification. The map comes from AudioCacheService's registry if present, else is
 * loaded from its file, else starts empty. The key's destination, flag and status are then set
 * before the save. Any other action, or any failure, yields an ERROR broadcast.
 */
package com.renteNix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in the cache map file
 * AUDIO_CACHE_FILENAME that is not the selected one, and broadcasts SAVED or ERROR with the
 * request's extras (AUTOPLAY and AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    AudioCacheSaver.startInForeground(this);
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.renteNix.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.renteNix.extra.KEY");
    String path = intent.getStringExtra("com.renteNix.extra.PATH");
    String result = "ERROR";
    if ("com.renteNix.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
      try {
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
          try {
            map = AudioCacheMap.load(this, filename);
          } catch (FileNotFoundException e) {
            // A missing file is not an error: the update starts a fresh map of the default size.
            map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
          }
        }
        // Only the file name is kept, so a PATH of "/x/cache/a.mp3" stores "a.mp3".
        map.setDestination(key, new File(path).getName());
        map.setFlag(key, true);
        map.setStatus(key, CacheItem.Status.DOWNLOADED);
        map.save(this, filename);
        result = "SAVED";
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    Intent broadcast = new Intent("com.renteNix.AudioCacheUpdater.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // All request extras are copied, so receivers get back KEY, PATH and the rest of what they
    // sent.
    broadcast.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
