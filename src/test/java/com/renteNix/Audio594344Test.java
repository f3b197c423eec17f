/*
 * Gives ScreenJobs the Audio594344 screen class, and reads that screen's playlist manager status
 * by casting the context to the screen.
 */
package com.renteNix;

import android.content.Context;

/** The jobs of the screen Audio594344 and its track-info listeners. */
public class Audio594344Test extends ScreenJobs<Audio594344> {

  @Override
  Class<Audio594344> screenClass() {
    return Audio594344.class;
  }

  @Override
  PlaylistStatus managerStatus(Context context) {
    return Audio594344_PlaylistManager.getStatus((Audio594344) context);
  }
}
