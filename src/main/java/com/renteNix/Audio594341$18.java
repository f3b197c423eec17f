package com.renteNix;

final class Audio594341$18 implements Runnable
{
  final Audio594341 audio;
  final AudioItem track;
  
  Audio594341$18(Audio594341 paramAudio594341, AudioItem paramAudioItem)
  {
     this.audio = paramAudio594341;
     this.track = paramAudioItem;
  }

  /**
   * Same as the lookup callback without a result: only the track's title and description are
   * shown.
   */
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.stopTrackInfoProgress();
    this.audio.dismissErrorDialog();
    this.audio.trackInfoTitle = this.track.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.track.description;
    this.audio.populateTrackInfo();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
