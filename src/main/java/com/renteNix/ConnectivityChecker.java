/*
 * Static network queries that all go through one helper, which returns the active network only
 * when it is connected. Every query answers false until setContext has stored a context.
 */
package com.renteNix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells what network the device is on. The application context is set once by the app
 * (AudioCacheService does when it starts); without it there is no network.
 */
public class ConnectivityChecker {
  /** The application context, also where the audio cache finds the app's files folder. */
  static Context appContext;

  static void setContext(Context context) {
    // Only the application context is kept, so an activity passed in is not held by this static
    // field.
    appContext = context.getApplicationContext();
  }

  private static NetworkInfo getActiveNetwork() {
    if (appContext == null) {
      return null;
    }
    ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
    // A network that exists but is not connected counts as none.
    return (info != null && info.isConnected()) ? info : null;
  }

  /** Whether any network is connected. */
  public static boolean isConnected() {
    return getActiveNetwork() != null;
  }

  public static boolean isWifiConnected() {
    NetworkInfo info = getActiveNetwork();
    // The type checks exclude each other: on wifi, isMobileConnection is false.
    return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
  }

  public static boolean isMobileConnection() {
    NetworkInfo info = getActiveNetwork();
    return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
  }
}
