/*
 * Reads a track's tags off the main thread, from a local path or a web URL, and hands them to the
 * callback or listener given at construction.
 */
package com.renteNix;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file, by path or by http URL.
 */
public class FileMetadataTask extends MetadataTask<String> {

  public FileMetadataTask(TrackInfoCallback callback) {
    super(callback);
  }

  public FileMetadataTask(TrackMetadataListener listener) {
    super(listener);
  }

  @Override
  protected Object doInBackground(String... uris) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // Web URLs use the header-map overload of setDataSource, here with no headers; a source that
      // cannot be opened gives null for onPostExecute.
      if (AudioItem.isWebUrl(uris[0])) {
        retriever.setDataSource(uris[0], new HashMap<String, String>());
      } else {
        retriever.setDataSource(uris[0]);
      }
    } catch (RuntimeException e) {
      return null;
    }
    return readTags(retriever);
  }
}
