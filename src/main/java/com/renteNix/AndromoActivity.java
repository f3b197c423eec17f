/*
 * Base screen for the app's activities. onCreate sets the layout, then adjusts the action bar from
 * two abstract answers: whether the toolbar is shown and whether a parent screen is reachable.
 * onPostCreate reports no swatch colours and then schedules onDelayedAdLoad through the decor
 * view. Screens override the empty track-info hooks, and addCacheAndPlayerEntries builds a track's
 * context menu from the states of a playlist, an AudioService and an AudioCacheService. The
 * numeric group ids it adds are what a screen's menu handling must match.
 */
package com.renteNix;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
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
            // Class.forName throws for a name that has no class, and the loop then tries the next
            // name. A non-AndromoActivity or an empty array gives false.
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

  /**
   * Read in onCreate to decide whether the action bar shows the up arrow.
   */
  protected abstract boolean isParentReachable();

  public abstract String[] getParentClassNamesArray();

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract boolean isDetailActivity();

  /**
   * When false, onCreate hides the action bar. It still gets its up setting.
   */
  protected abstract boolean isToolbarEnabled();

  protected abstract boolean getHandleCustomWindowColor();

  /** Sets the screen's layout. */
  protected abstract void setContentView();

  /** The toolbar's colours are known; -1 stands for none, the theme's own. */
  protected abstract void onToolbarSwatchReady(int toolbarColor, int accentColor);

  /** Ends the pending track info fetch; a screen that keeps one clears it. */
  void stopTrackInfoProgress() {
  }

  /** Puts the track info fields into the info view; showing the dialog prepares it as well. */
  void populateTrackInfo() {
  }

  /** Clears a leftover error dialog before the track info shows; the base shows none. */
  void dismissErrorDialog() {
  }

  /** Loads the screen's ads once it is laid out. */
  public void onDelayedAdLoad() {
  }

  /**
   * Adds to a track's context menu the cache entries of a track that can be downloaded (by its
   * cache state: 11 download and play, 12 download, 13 cancel, 19 delete) and the player entries
   * (14 play; for the track being played 15 resume, 16 pause, 17 stop, 18 back to the start).
   */
  protected void addCacheAndPlayerEntries(ContextMenu menu, int track, Playlist playlist, AudioService audioService,
      AudioCacheService cacheService) {
    // getItem may return null, so the cache entries below are guarded.
    AudioItem item = playlist.getItem(track);
    // Cache entries are offered only for a streamable, non-live item and only when a cache service
    // is bound. Otherwise the menu gets the player entries alone.
    if ((item != null) && item.isStreamable() && !item.sourceType.isLive() && (cacheService != null)) {
      CacheItem.Status status = cacheService.getCacheItem(item.uri).status;
      // A queued or running download can only be cancelled. Deletion is offered only once isCached
      // says the file is there.
      if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
        menu.add(13, track, Menu.NONE, R.string.audio_context_menu_cancel_download);
      } else if (cacheService.isCached(item.uri)) {
        menu.add(19, track, Menu.NONE, R.string.audio_context_menu_delete_download);
      } else {
        menu.add(11, track, Menu.NONE, R.string.audio_context_menu_download_and_play);
        menu.add(12, track, Menu.NONE, R.string.audio_context_menu_download);
      }
    }
    // Player controls appear only when the service holds this same playlist, this track is its
    // current one and playback is not stopped. Every other track gets plain play.
    if ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(track)
        && !audioService.isStopped()) {
      // isPaused picks both the group id and the label, so a paused track gets 15 with resume and
      // a playing one gets 16 with pause.
      menu.add(audioService.isPaused() ? 15 : 16, track, Menu.NONE,
          audioService.isPaused() ? R.string.audio_context_menu_resume : R.string.audio_context_menu_pause);
      menu.add(17, track, Menu.NONE, R.string.audio_context_menu_stop);
      menu.add(18, track, Menu.NONE, R.string.audio_context_menu_reset);
    } else {
      menu.add(14, track, Menu.NONE, R.string.audio_context_menu_play);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout is set before the action bar is looked up. getSupportActionBar returns null when
    // the theme and layout give none, and the null check covers that case.
    setContentView();
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      if (!isToolbarEnabled()) {
        actionBar.hide();
      }
      // The up arrow is set even when the bar was just hidden.
      actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // there is no palette image to take a swatch from, so the theme's colours stand
    onToolbarSwatchReady(-1, -1);
    // Posting defers onDelayedAdLoad to a later turn of the main thread's queue instead of running
    // it inside onPostCreate.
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
    // Only the menu is passed on, and the framework's result is returned.
    return super.onCreateOptionsMenu(menu);
  }
}
