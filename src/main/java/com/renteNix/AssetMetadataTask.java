package com.renteNix;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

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
      retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
    } catch (RuntimeException e) {
      return null;
    }
    return readTags(retriever);
  }
}
