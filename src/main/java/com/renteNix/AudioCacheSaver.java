/*
 * Saves one registered audio cache map to its file on a background worker and reports the outcome
 * by local broadcast. Each start first puts the service in the foreground with a notification that
 * AudioCacheUpdater also uses. The queued intent is then handled on the worker thread: the map is
 * looked up by the FILENAME extra and saved under that same name. A SAVED or ERROR broadcast
 * carries the name back to the caller.
 */
package com.renteNix;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.registerCache) to that file
 * of the app's files folder, and broadcasts SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /** A service started with startForegroundService shows its notification at once. */
  static void startInForeground(Service service) {
    service.startForeground(R.id.audio_cache_file_notification,
        new NotificationCompat.Builder(service, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
            .build());
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread for every start request, so the notification is up before the intent
    // reaches onHandleIntent.
    startInForeground(this);
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.renteNix.extra.FILENAME");
    AudioCacheMap map = AudioCacheService.getCache(filename);
    // ERROR stays when no map is registered under the name or the save throws; the exception is
    // only printed.
    String result = "ERROR";
    if (map != null) {
      try {
        map.save(this, filename);
        result = "SAVED";
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    Intent broadcast = new Intent("com.renteNix.AudioCacheSaver.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.renteNix.extra.FILENAME", filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
