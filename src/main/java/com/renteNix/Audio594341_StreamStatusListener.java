/*
 * Answers a StreamMetadataTask for one track of an Audio594341 screen. A result goes, together
 * with the stored track, to showTrackInfo. An error can only record its link in the screen's
 * lastBadHtml.
 */
package com.renteNix;

/**
 * Bound to one track, so results are shown against the track that requested them.
 */
final class Audio594341_StreamStatusListener implements StreamMetadataTask.ResultListener
{
  final Audio594341 audio;
  final AudioItem track;
  
  Audio594341_StreamStatusListener(Audio594341 audio, AudioItem track)
  {
    this.audio = audio;
    this.track = track;
  }

  @Override
  public final void onResult(AudioResult result)
  {
    this.audio.showTrackInfo(track, result);
  }
  
  @Override
  public final void onError(String link, int code)
  {
    // Only BAD_HTML and HTTP_ERROR keep the stream's link in lastBadHtml; other codes are ignored.
    switch (code)
    {
      case StreamMetadataTask.BAD_HTML:
      case StreamMetadataTask.HTTP_ERROR:
      {  
        this.audio.lastBadHtml = link;
        break;
      }  
    }
  }
}
