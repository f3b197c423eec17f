/*
 * Bridges a stream status lookup back to the activity: a result is shown against the item that
 * asked for it, and some failures record the link.
 */
package com.renteNix;

/**
 * Shows a live stream's status against the track that asked for it, and remembers a stream whose
 * status page was bad.
 */
final class AudioSourceListener implements StreamMetadataTask.ResultListener {
  private final Audio593818 activity;
  private final AudioItem item;

  AudioSourceListener(Audio593818 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public void onResult(AudioResult result) {
    activity.showTrackInfo(item, result);
  }

  @Override
  public void onError(String link, int code) {
    // bad HTML (-1) and an HTTP error (-3) are not asked again; a network error may pass
    if (code == StreamMetadataTask.BAD_HTML || code == StreamMetadataTask.HTTP_ERROR) {
      // Other error codes leave lastBadHtml as it was.
      activity.lastBadHtml = link;
    }
  }
}
