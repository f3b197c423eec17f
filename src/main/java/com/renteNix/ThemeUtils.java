/*
 * Static helpers that read colours from theme attributes and derive contrast and dimmed colours
 * from them. Every lookup through obtainStyledAttributes goes through firstColor, which recycles
 * the TypedArray. The background and primary-colour readers fall back to black and white when the
 * theme lacks the attribute. getInactiveColor is the shared blending step, and resolveColor
 * applies it against the theme background.
 */
package com.renteNix;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours of the app's themes, for the player controls. */
public class ThemeUtils {

  /** The theme resource an attribute of the current theme names; 0 when none. */
  public static int getThemeResourceId(Context context, int attr) {
    TypedValue value = new TypedValue();
    // The last argument resolves references, so an attribute that points at a style yields that
    // style's resource id; an unknown attribute gives 0.
    return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
  }

  /** The background colour of a theme. */
  public static int getBackgroundColor(Context context, int themeRes) {
    // The array is recycled inside firstColor; black is used when the theme has no
    // colorBackground.
    return firstColor(context.obtainStyledAttributes(themeRes, new int[] {android.R.attr.colorBackground}), Color.BLACK);
  }

  /** Black or white, whichever stands out on the colour. */
  public static int getContrastColor(int color) {
    // These are the Rec. 601 luma weights. Pure red (255,0,0) gives 0.299 and so white text;
    // yellow (255,255,0) gives 0.886 and so black.
    double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
    return (luminance > 0.5) ? Color.BLACK : Color.WHITE;
  }

  /** The active colour half blended into the background, for indicators that are off. */
  public static int getInactiveColor(int base, int active) {
    // Each channel is averaged with integer division: base black and active white give (0+255)/2 =
    // 127, so rgb(127,127,127).
    return Color.rgb((Color.red(base) + Color.red(active)) / 2, (Color.green(base) + Color.green(active)) / 2,
        (Color.blue(base) + Color.blue(active)) / 2);
  }

  /** The colour an attribute of the current theme holds. */
  public static int getThemeColor(Context context, int attr) {
    TypedValue value = new TypedValue();
    context.getTheme().resolveAttribute(attr, value, true);
    return value.data;
  }

  /** The context with a theme laid over the context's own. */
  public static Context getThemedContext(Context context, int themeRes) {
    return new ContextThemeWrapper(context, themeRes);
  }

  /** The primary (text) colour of a context's theme. */
  public static int getPrimaryColor(Context context) {
    // White is the fallback when the theme defines no textColorPrimary.
    return firstColor(context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary}), Color.WHITE);
  }

  /** A colour half blended into the background of a context's theme. */
  public static int resolveColor(Context context, int color) {
    // The theme background falls back to black, so with no background the colour is halved toward
    // black.
    return getInactiveColor(
        firstColor(context.obtainStyledAttributes(new int[] {android.R.attr.colorBackground}), Color.BLACK), color);
  }

  /** The colour of the first attribute looked up, or the fallback; the array is recycled. */
  private static int firstColor(TypedArray values, int fallback) {
    // The finally block recycles the array even if getColor throws, so callers must not touch the
    // array afterwards.
    try {
      return values.getColor(0, fallback);
    } finally {
      values.recycle();
    }
  }
}
