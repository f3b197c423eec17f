/*
 * Gives ScreenJobs the Audio594339 screen class, and reads that screen's playlist manager status
 * by casting the context to the screen.
 */
package com.renteNix;

import android.content.Context;

/** The jobs of the screen Audio594339. */
public class Audio594339Test extends ScreenJobs<Audio594339> {

  @Override
  Class<Audio594339> screenClass() {
    return Audio594339.class;
  }

  @Override
  PlaylistStatus managerStatus(Context context) {
    return Audio594339_PlaylistManager.getStatus((Audio594339) context);
  }
}
