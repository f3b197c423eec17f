package com.renteNix;

import android.widget.Toast;

final class Audio594341$19 implements Runnable
{
  final Audio594341 audio;
  
  Audio594341$19(Audio594341 paramAudio594341)
  {
    this.audio = paramAudio594341;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message shows.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
