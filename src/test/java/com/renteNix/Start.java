/*
 * Launches one screen outside the tests on the same Device and prints its title, its row titles
 * and the player bar, so a screen can be looked at from the command line. The screen must be an
 * activity the package manager lists for the main launcher intent; otherwise it throws
 * IllegalArgumentException before anything is launched. The Device is stopped even when the launch
 * fails.
 */
package com.renteNix;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: launches the screen named by -Dscreen (Audio593818 by default) as the
 * launcher does, on the Device of the tests, and prints what it shows.
 * mvn -B -q test -Dtest=Start -Dscreen=Audio594339
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void start() throws Exception {
    Device device = new Device();
    try {
      String name = "com.renteNix." + System.getProperty("screen", "Audio593818");
      Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
      boolean launcherEntry = false;
      for (ResolveInfo entry : device.app.getPackageManager().queryIntentActivities(launcher, 0)) {
        // |= keeps a match once found, while the loop still visits every entry.
        launcherEntry |= entry.activityInfo.name.equals(name);
      }
      if (!launcherEntry) {
        throw new IllegalArgumentException(name + " is no launcher entry of the app");
      }
      // Class.forName returns Class<?>, so the cast to Class<Activity> is unchecked.
      @SuppressWarnings("unchecked")
      Activity screen = device.launch((Class<Activity>) Class.forName(name)).get();
      System.out.println("Screen: " + screen.getTitle());
      System.out.println("Rows:   " + device.rowTitles(screen));
      // Prints pause when the pause button is visible and play otherwise, matching the button the
      // bar shows.
      System.out.println("Player: title \"" + Device.text(screen, R.id.track_title) + "\", "
          + Device.text(screen, R.id.time_current) + " / " + Device.text(screen, R.id.time_total) + ", "
          + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play") + " button");
    } finally {
      device.stop();
    }
  }
}
