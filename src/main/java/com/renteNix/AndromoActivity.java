package com.renteNix;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

/**
 * The base of the app's screens: sets up the layout, the title and the action bar, tells the
 * screen its toolbar colours and when to load its ads.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  /** Finds out whether an activity's parent screen can be navigated up to. */
  static class ParentChecker {

    public ParentChecker() {
    }

    /** Reachable when the activity names a parent screen class that exists. */
    boolean isReachable(Activity activity, String theme) {
      if (activity instanceof AndromoActivity) {
        for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
          try {
            Class.forName(name);
            return true;
          } catch (ClassNotFoundException e) {
            // not in this app
          }
        }
      }
      return false;
    }
  }

  protected abstract boolean isParentReachable();

  public abstract String[] getParentClassNamesArray();

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isToolbarEnabled();

  protected abstract boolean getHandleCustomWindowColor();

  /** Sets the screen's layout. */
  protected abstract void setContentView();

  /** The toolbar's colours are known; -1 stands for none, the theme's own. */
  protected abstract void onToolbarSwatchReady(int toolbarColor, int accentColor);

  /** Loads the screen's ads once it is laid out. */
  public void onDelayedAdLoad() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      if (!isToolbarEnabled()) {
        actionBar.hide();
      }
      actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // there is no palette image to take a swatch from, so the theme's colours stand
    onToolbarSwatchReady(-1, -1);
    getWindow().getDecorView().post(new Runnable() {
      @Override
      public void run() {
        onDelayedAdLoad();
      }
    });
  }

  protected void setToolbarTitle(int resId) {
    setTitle(resId);
  }

  /** The menu the screen inflated is shown; the flag asks for no further base entries. */
  public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
    return super.onCreateOptionsMenu(menu);
  }
}
