package com.renteNix;

/**
 * Bound to one track, so results are shown against the track that requested them.
 */
final class Audio594341$16 implements StreamMetadataTask.ResultListener
{
  final Audio594341 audio;
  final AudioItem track;
  
  Audio594341$16(Audio594341 paramAudio594341, AudioItem paramAudioItem)
  {
    this.audio = paramAudio594341;
    this.track = paramAudioItem;
  }

  @Override
  public final void onResult(AudioResult lr)
  {
    this.audio.showTrackInfo(track, lr);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -1 and -3 keep the message in lastMetadataHtml; other codes are ignored.
    switch (paramInt)
    {
      case -1:
      case -3:
      {  
        this.audio.lastMetadataHtml = paramString;
        break;
      }  
    }
  }
}
