/*
 * Reads the app label's string id from its ApplicationInfo, and getTitle turns an id into its
 * text.
 */
package com.renteNix;

import android.content.Context;

/** The app's own title, as its manifest labels it. */
public class AppInfo {

  /** The string id of the app's label. */
  public static int getTitleId(Context context) {
    return context.getApplicationInfo().labelRes;
  }

  public static String getTitle(Context context, int titleId) {
    return context.getString(titleId);
  }
}
