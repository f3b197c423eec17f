/*
 * Run when a track info lookup fails. It removes dialog 3 and shows a long toast instead of dialog
 * 2.
 */
package com.renteNix;

import android.widget.Toast;

final class Audio594341_TrackInfoFailure implements Runnable
{
  final Audio594341 audio;
  
  Audio594341_TrackInfoFailure(Audio594341 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
