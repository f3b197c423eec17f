/*
 * A Runnable bound to one Audio594341 screen and one track. It clears the progress and error
 * dialogs, blanks the looked-up fields and shows dialog 2 from the track alone.
 */
package com.renteNix;

final class Audio594341_PlainTrackInfo implements Runnable
{
  final Audio594341 audio;
  final AudioItem track;
  
  Audio594341_PlainTrackInfo(Audio594341 audio, AudioItem track)
  {
     this.audio = audio;
     this.track = track;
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
    // populateTrackInfo runs after every field is assigned, so the view takes this track's values
    // rather than an earlier lookup's.
    this.audio.populateTrackInfo();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
