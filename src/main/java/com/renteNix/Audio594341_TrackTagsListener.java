/*
 * Receives the tags a lookup found for one track and shows them on its Audio594341 screen. Title
 * and description come from the track itself, artist, album and year come from the result, and
 * shoutcast is cleared. Unlike the plain runnable, this one dismisses the error dialog after
 * populating, just before dialog 2 is shown.
 */
package com.renteNix;

final class Audio594341_TrackTagsListener implements TrackInfoCallback
{
  final Audio594341 audio;
  final AudioItem track;
  
  Audio594341_TrackTagsListener(Audio594341 audio, AudioItem track)
  {
      this.audio = audio;
      this.track = track;
  }

  @Override
  public final void onTrackInfo(TrackInfo result)
  {
    // Drops dialog 3 and any earlier track info before filling the fields.
    this.audio.removeDialog(3);
    this.audio.stopTrackInfoProgress();
    
    // The title comes from the track on both paths, never from the tags.
    this.audio.trackInfoTitle = this.track.title;

    if (result != null)
    {
      this.audio.trackInfoArtist = result.artist;
      this.audio.trackInfoAlbum = result.album;
      this.audio.trackInfoYear = result.year;
    }  
    else
    {
      // A null result leaves artist, album and year empty rather than null.
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }  
      
      // Shoutcast is blanked on both paths, so no value from an earlier stream stays behind.
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.track.description;
      // Must run after all fields are set and before showDialog(2).
      this.audio.populateTrackInfo();
      this.audio.showingTrackInfo = true;
      this.audio.dismissErrorDialog();
      this.audio.showDialog(2);
  }
}
