/*
 * Reads an asset's tags on a background thread. The retriever is pointed at the descriptor's
 * offset and length, and readTags builds the result from it.
 */
package com.renteNix;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

  public AssetMetadataTask(TrackInfoCallback callback) {
    super(callback);
  }

  public AssetMetadataTask(TrackMetadataListener listener) {
    super(listener);
  }

  @Override
  protected Object doInBackground(AssetFileDescriptor... files) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // Only the first descriptor is read. A RuntimeException from the retriever gives a null
      // result.
      retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
      return readTags(retriever);
    } catch (RuntimeException e) {
      return null;
    } finally {
      // The descriptor is closed however the read ends, so each task uses up the descriptor it was
      // handed.
      try {
        files[0].close();
      } catch (IOException e) {
        // the asset is read
      }
    }
  }
}
