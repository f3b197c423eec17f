/*
 * Gives ScreenJobs the Audio593818 screen class, and reads that screen's playlist manager status
 * by casting the context to the screen.
 */
package com.renteNix;

import android.content.Context;

/** The jobs of the screen Audio593818. */
public class Audio593818Test extends ScreenJobs<Audio593818> {

  @Override
  Class<Audio593818> screenClass() {
    return Audio593818.class;
  }

  @Override
  PlaylistStatus managerStatus(Context context) {
    return Audio593818_PlaylistManager.getStatus((Audio593818) context);
  }
}
