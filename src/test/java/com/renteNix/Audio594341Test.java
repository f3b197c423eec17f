/*
 * Gives ScreenJobs the Audio594341 screen class; unlike the other screens, this manager's status
 * is read through readStatus, with the context cast to the screen.
 */
package com.renteNix;

import android.content.Context;

/** The jobs of the screen Audio594341 and its track-info listeners. */
public class Audio594341Test extends ScreenJobs<Audio594341> {

  @Override
  Class<Audio594341> screenClass() {
    return Audio594341.class;
  }

  @Override
  PlaylistStatus managerStatus(Context context) {
    return Audio594341_PlaylistManager.readStatus((Audio594341) context);
  }
}
