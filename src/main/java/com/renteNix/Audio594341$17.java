package com.renteNix;

final class Audio594341$17 implements TrackInfoCallback
{
  final Audio594341 audio;
  final AudioItem track;
  
  Audio594341$17(Audio594341 paramAudio594341, AudioItem paramAudioItem)
  {
      this.audio = paramAudio594341;
      this.track = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo result)
  {
    // Drops dialog 3 and any earlier track info before filling the fields.
    this.audio.removeDialog(3);
    this.audio.stopTrackInfoProgress();
    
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
      
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.track.description;
      // Must run after all fields are set and before showDialog(2).
      this.audio.populateTrackInfo();
      this.audio.showingTrackInfo = true;
      this.audio.dismissErrorDialog();
      this.audio.showDialog(2);
  }
}
