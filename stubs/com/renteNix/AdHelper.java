/*
 * STAND-IN for the ad network the screens load content ads from. No ad service is rebuilt here:
 * it shows no ad and leaves the ad container empty, so that the screens run.
 */
package com.renteNix;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {

  /** Loads the content ad into the container: the stand-in has none, so the container stays empty. */
  public static void loadContentAd(Activity activity, LinearLayout container) {
  }

  /** Ads on the screen's restart: nothing to refresh. */
  public static void onActivityRestart() {
  }
}
