/*
 * Keeps one CacheItem per track key in insertion order. Setters create missing entries through
 * item(), which trims to maxSize, while getters return defaults for unknown keys without adding
 * them. All map access is synchronized on the map itself, and setStatus notifies the listener
 * after releasing the lock. save and load turn the map into JSON holding maxSize and an ordered
 * items array, so the order survives a round trip.
 */
package com.renteNix;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of the audio cache, keyed by a track's uri, in the order they were added. Past
 * maxSize entries the oldest is dropped and its file deleted. Files live in the "audio_cache"
 * folder of the app's files.
 */
public class AudioCacheMap {

  /** Told when the file of a dropped entry was deleted, or could not be. */
  interface DeleteCallback {
    void onDelete(String key, String path, boolean deleted);
  }

  static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  /**
   * Told of every status change made through setStatus. A null listener means no one is told.
   */
  CacheController.CacheListener listener;
  DeleteCallback deleteCallback;
  /**
   * The entry limit trim keeps. With 0, as in EMPTY, a new entry is dropped in the same call that
   * created it.
   */
  private final int maxSize;
  /**
   * Iteration starts at the oldest key. Since item() only puts absent keys, updating an entry
   * never moves it.
   */
  private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

  public AudioCacheMap(int maxSize, DeleteCallback deleteCallback) {
    this.maxSize = maxSize;
    this.deleteCallback = deleteCallback;
  }

  String getFolderPath() {
    Context context = ConnectivityChecker.appContext;
    // Relies on the static ConnectivityChecker.appContext. The path is an empty string while that
    // is unset.
    return (context != null) ? new File(context.getFilesDir(), "audio_cache").getPath() : "";
  }

  private synchronized CacheItem item(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      // A new key is appended and trimmed at once, so it can push out the oldest entry. With
      // maxSize 0 the returned item is the one just dropped.
      items.put(key, item);
      trim();
    }
    return item;
  }

  /** Drops the oldest entries past maxSize, deleting their files. */
  private void trim() {
    Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
    // Walks from the oldest entry and removes through the iterator until the size is back at
    // maxSize. Example: maxSize 2 with keys a, b, c removes only a.
    while (items.size() > maxSize && oldest.hasNext()) {
      Map.Entry<String, CacheItem> entry = oldest.next();
      oldest.remove();
      // An entry with no file name is dropped silently, without the callback.
      if (entry.getValue().fileName != null) {
        File file = new File(getFolderPath(), entry.getValue().fileName);
        // A file that is already gone counts as deleted. deleted is false only when delete()
        // fails.
        boolean deleted = !file.exists() || file.delete();
        if (deleteCallback != null) {
          deleteCallback.onDelete(entry.getKey(), file.getPath(), deleted);
        }
      }
    }
  }

  /** Whether the key has a downloaded file. */
  synchronized boolean isCached(String key) {
    CacheItem item = items.get(key);
    // A pinned entry counts as cached whatever its status, an unpinned one only when DOWNLOADED. A
    // file name is needed either way.
    return item != null && item.fileName != null && (item.pinned || item.status == CacheItem.Status.DOWNLOADED);
  }

  /** Whether the cache has an entry for the key. */
  synchronized boolean isDownloaded(String key) {
    return items.containsKey(key);
  }

  /** The path of the key's file, "" when it has none. */
  synchronized String getFilePath(String key) {
    CacheItem item = items.get(key);
    return (item != null && item.fileName != null) ? new File(getFolderPath(), item.fileName).getPath() : "";
  }

  /** A file name for the key's download, unique to the key. */
  String getFilename(String key) {
    String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
    // The hex of key.hashCode() is prefixed, so keys that end in the same name get different files
    // unless their hash codes match.
    return Integer.toHexString(key.hashCode()) + "_" + name;
  }

  synchronized void setDestination(String key, String fileName) {
    // Creating the entry here can trim older ones.
    item(key).fileName = fileName;
  }

  synchronized String getDestination(String key) {
    CacheItem item = items.get(key);
    return (item != null && item.fileName != null) ? item.fileName : "";
  }

  synchronized CacheItem getCacheItem(String key) {
    CacheItem item = items.get(key);
    // An unknown key gets CacheItem.empty() and is not added, so reading never trims.
    return (item != null) ? item : CacheItem.empty();
  }

  synchronized CacheItem.Status getStatus(String key) {
    CacheItem item = items.get(key);
    return (item != null) ? item.status : CacheItem.Status.NONE;
  }

  void setStatus(String key, CacheItem.Status status) {
    synchronized (this) {
      item(key).status = status;
    }
    // The listener runs outside the lock, on the caller's thread, so it may call back into this
    // map.
    if (listener != null) {
      listener.onStatusChanged(key, status);
    }
  }

  synchronized void setFlag(String key, boolean flag) {
    item(key).pinned = flag;
  }

  synchronized void setProgress(String key, int progress) {
    item(key).progress = progress;
  }

  void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
    // These are two separately locked steps, and another thread may see the new progress with the
    // old status in between.
    setProgress(key, progress);
    setStatus(key, status);
  }

  /** Takes in the entries of another map that this one lacks. */
  synchronized void merge(AudioCacheMap other) {
    // Locks this map, then the other. Merged entries are the other map's own CacheItem objects,
    // and keys already here keep their item.
    synchronized (other) {
      for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
        if (!items.containsKey(entry.getKey())) {
          items.put(entry.getKey(), entry.getValue());
        }
      }
    }
    // Merged keys are appended, so trimming drops this map's oldest keys first.
    trim();
  }

  /** Writes the map to a file of the app's files folder. */
  synchronized void save(Context context, String filename) throws IOException, JSONException {
    JSONArray array = new JSONArray();
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      // For a null fileName, org.json's put leaves the key out, and load reads the missing key
      // back as null through isNull.
      array.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName)
          .put("pinned", item.pinned).put("status", item.status.name()).put("progress", item.progress));
    }
    // The file looks like {"maxSize":N,"items":[{"key":…,"pinned":…,"status":…,"progress":…},…]}.
    String text = new JSONObject().put("maxSize", maxSize).put("items", array).toString();
    // MODE_PRIVATE replaces any existing file of that name.
    FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
    try {
      out.write(text.getBytes("UTF-8"));
    } finally {
      // The stream is closed even when the write fails.
      out.close();
    }
  }

  /** Reads a map from a file of the app's files folder; FileNotFoundException when there is none. */
  static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
    JSONObject json = new JSONObject(Playlist.PlaylistLoader.readAll(context.openFileInput(filename)));
    // The loaded map starts with no delete callback and no listener, and both stay null until set.
    AudioCacheMap map = new AudioCacheMap(json.getInt("maxSize"), null);
    JSONArray array = json.getJSONArray("items");
    for (int i = 0; i < array.length(); i++) {
      JSONObject o = array.getJSONObject(i);
      // Entries are created through item(), so a file with more than maxSize entries is trimmed
      // while loading. The older files are deleted, and with no callback nothing is told.
      CacheItem item = map.item(o.getString("key"));
      item.fileName = o.isNull("fileName") ? null : o.getString("fileName");
      item.pinned = o.getBoolean("pinned");
      // valueOf throws IllegalArgumentException for an unknown status name, which ends the load.
      item.status = CacheItem.Status.valueOf(o.getString("status"));
      item.progress = o.getInt("progress");
    }
    return map;
  }
}
