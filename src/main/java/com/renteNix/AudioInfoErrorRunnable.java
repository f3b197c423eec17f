/*
 * Runnable that ends a failed track info lookup on the activity: it drops dialog 3 and shows a
 * long toast.
 */
package com.renteNix;

import android.widget.Toast;

/** Removes the progress dialog and says that there is no track info. */
final class AudioInfoErrorRunnable implements Runnable {
  private final Audio593818 activity;

  AudioInfoErrorRunnable(Audio593818 activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
