/*
 * An IntentService that loads a saved cache map on its worker thread and announces the outcome by
 * local broadcast. Callers start it with a filename and then listen for one of the three result
 * actions.
 */
package com.renteNix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache map file FILENAME of the app's files folder, registers the map under that name
 * (AudioCacheService.registerCache) and broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise. The
 * MERGE_AND_DELETE extra of the request comes back with the answer.
 */
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.renteNix.extra.FILENAME");
    String result;
    try {
      // registerCache runs only when load returns. If load throws, nothing is registered.
      AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
      result = "LOADED";
    } catch (FileNotFoundException e) {
      result = "FILE_NOT_FOUND";
    } catch (Exception e) {
      e.printStackTrace();
      result = "ERROR";
    }
    // The action is the prefix plus the result, for example
    // com.renteNix.AudioCacheLoader.broadcast.LOADED.
    Intent broadcast = new Intent("com.renteNix.AudioCacheLoader.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.renteNix.extra.FILENAME", filename);
    // The request's MERGE_AND_DELETE flag is echoed unchanged, or false when it was absent, along
    // with the filename.
    broadcast.putExtra("com.renteNix.extra.MERGE_AND_DELETE",
        intent.getBooleanExtra("com.renteNix.extra.MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
