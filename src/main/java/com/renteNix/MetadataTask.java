/*
 * Reads a track's tags in doInBackground and, back on the main thread, passes the TrackInfo or
 * null to whichever receiver the constructor stored. Subclasses pick the source and finish with
 * readTags.
 */
package com.renteNix;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background fetch of a track's metadata for the track info dialog. A cancelled task reports
 * nothing. The tag readers deliver a track's tags to the callback they were made with.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Object> {
  private TrackInfoCallback trackInfoCallback;
  /**
   * Each constructor sets at most one of these two; with neither set, the result is dropped.
   */
  private TrackMetadataListener trackMetadataListener;

  MetadataTask() {
  }

  MetadataTask(TrackInfoCallback callback) {
    trackInfoCallback = callback;
  }

  MetadataTask(TrackMetadataListener listener) {
    trackMetadataListener = listener;
  }

  /** The tags the retriever's source holds; null when they cannot be read. */
  static TrackInfo readTags(MediaMetadataRetriever retriever) {
    try {
      TrackInfo tags = new TrackInfo();
      // extractMetadata gives null for a tag the source lacks, so any of the four fields may be
      // null.
      tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
      tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
      tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
      tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
      return tags;
    } catch (RuntimeException e) {
      return null;
    } finally {
      try {
        // Sits in finally so the retriever is released whether or not the tags could be read.
        retriever.release();
      } catch (Exception e) {
        // nothing more to free
      }
    }
  }

  @Override
  protected void onPostExecute(Object result) {
    TrackInfo tags = (TrackInfo) result;
    if (trackInfoCallback != null) {
      trackInfoCallback.onTrackInfo(tags);
    } else if (trackMetadataListener != null) {
      // A null result still reaches the listener, as four nulls, rather than skipping the call.
      trackMetadataListener.onMetadataLoaded(tags != null ? tags.title : null, tags != null ? tags.album : null,
          tags != null ? tags.artist : null, tags != null ? tags.year : null);
    }
  }
}
