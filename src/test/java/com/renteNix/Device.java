/*
 * Builds one Robolectric device for a run: a MediaServer on loopback, a media player that reports
 * three-second tracks, a media store provider, mounted external storage, and one AudioService and
 * one AudioCacheService whose binders answer bindService. run() plays the system's part,
 * repeatedly idling the main looper and delivering the services the app started. deliver sends
 * them to the two long-lived service controllers, or to one kept IntentService per class. Every
 * screen launch is recorded so that stop() can close the screens, then the services, then the
 * server; create a Device before launching anything and call stop() at the end.
 */
package com.renteNix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.renteNix.stubs.MediaServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The host's part under Robolectric, for the tests and the start: the media server on loopback, a
 * media player that decodes every source (a three-second track), and the system that runs the
 * services the app starts and binds, with external storage and the media store that sounds are set in.
 */
class Device {
  final Application app = RuntimeEnvironment.getApplication();
  final MediaServer server;
  final ServiceController<AudioService> audio;
  final ServiceController<AudioCacheService> cache;
  final MediaStoreStandIn mediaStore;
  /** The running intent services, one of each class, as the system keeps them. */
  private final Map<Class<?>, IntentService> workers = new HashMap<Class<?>, IntentService>();
  /**
   * One counter for every delivery, so each command gets a new, increasing start id.
   */
  private int startId;
  private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

  Device() throws Exception {
    // a new process: no cache maps are registered yet
    java.lang.reflect.Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
    maps.setAccessible(true);
    maps.set(null, null);
    server = MediaServer.start();
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    mediaStore = installMediaStore();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    audio = Robolectric.buildService(AudioService.class).create();
    cache = Robolectric.buildService(AudioCacheService.class).create();
    // Binding with either START or PLAY yields the same AudioService binder, taken once from
    // onBind.
    for (String action : new String[] {"com.renteNix.audio.action.START", "com.renteNix.audio.action.PLAY"}) {
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, AudioService.class),
          new ComponentName(app, AudioService.class), audio.get().onBind(null));
    }
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent("com.renteNix.AudioCache.action.START", null, app, AudioCacheService.class),
        new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
  }

  /** The device's media store: keeps the rows it is given and answers their MIME type. */
  static class MediaStoreStandIn extends ContentProvider {
    final List<ContentValues> rows = new ArrayList<ContentValues>();

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      rows.add(values);
      // Ids start at 1, so the first insert returns ".../1" and getType subtracts 1 to index rows;
      // an id that was never inserted throws.
      return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public String getType(Uri uri) {
      return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  /** Puts the media store stand-in in the system. */
  static MediaStoreStandIn installMediaStore() {
    MediaStoreStandIn mediaStore = new MediaStoreStandIn();
    // Registered under MediaStore.AUTHORITY, so resolver calls for media store URIs reach this
    // provider.
    ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
    return mediaStore;
  }

  /** Starts a screen as the launcher does, and lets it show its playlist. */
  <T extends Activity> ActivityController<T> launch(Class<T> screen) throws Exception {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, screen.getName());
    ActivityController<T> controller = Robolectric.buildActivity(screen, launcher).setup();
    screens.add(controller);
    // The screen counts as shown once its list has more than four rows, which happens only after
    // the playlist has loaded through run().
    runUntil(() -> list(controller.get()).getAdapter() != null && list(controller.get()).getAdapter().getItemCount() > 4);
    return controller;
  }

  static RecyclerView list(Activity screen) {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    // Measuring and laying out at 480 by 1600 makes the RecyclerView create its rows;
    // findViewByPosition returns null for a row that is not laid out, so rowTitles needs every row
    // to fit.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 1600);
    return list;
  }

  View row(Activity screen, int position) {
    return list(screen).getLayoutManager().findViewByPosition(position);
  }

  String rowTitles(Activity screen) {
    StringBuilder titles = new StringBuilder();
    for (int i = 0; i < list(screen).getAdapter().getItemCount(); i++) {
      // Titles are joined with " | ", for example "A | B | C".
      titles.append(i > 0 ? " | " : "").append(((TextView) row(screen, i).findViewById(R.id.row_title)).getText());
    }
    return titles.toString();
  }

  static String text(Activity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  /** The repeat and shuffle modes the screens keep. */
  SharedPreferences modes() {
    // The 0 mode is MODE_PRIVATE, and the file name has to match the one the screens use.
    return app.getSharedPreferences("com.renteNix.AudioActivity", 0);
  }

  /** Long-presses a row and picks the entry of the group from the track menu it opens. */
  MenuItem contextItem(Activity screen, int position, int group) {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    View row = row(screen, position);
    // The row's own listener fills the menu, and the first entry with the wanted group id is
    // returned; with none an AssertionError names the group and row.
    shadowOf(row).getOnCreateContextMenuListener().onCreateContextMenu(menu, row, null);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        return menu.getItem(i);
      }
    }
    throw new AssertionError("no entry of group " + group + " for row " + position);
  }

  /** A track menu entry that the menu does not offer for the row. */
  MenuItem menuItem(int group, int position) {
    // The entry is built outside the row's menu, with the position as its item id and "entry" as
    // its title.
    return new ContextMenuBuilder(app).add(group, position, 0, "entry");
  }

  void denyWriteSettings() {
    // Sets the write-settings app op for this app's uid and package to errored; allowWriteSettings
    // sets it back to allowed.
    shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
        .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
  }

  void allowWriteSettings() {
    shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
        .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
  }

  /** Closes the screens and the services, so that none of them hears a later test's broadcasts. */
  void stop() {
    for (ActivityController<?> screen : screens) {
      screen.pause().stop().destroy();
    }
    audio.destroy();
    cache.destroy();
    // Idling after the destroys lets their posted work finish before the server goes down.
    shadowOf(Looper.getMainLooper()).idle();
    server.stop();
  }

  /** Runs the main looper and every service the app started, until none is left. */
  void run() {
    Intent intent;
    while (true) {
      // Idling before each read lets posted work queue its services; services started by a
      // delivery are picked up in later rounds.
      shadowOf(Looper.getMainLooper()).idle();
      intent = shadowOf(app).getNextStartedService();
      if (intent == null) {
        return;
      }
      deliver(intent);
    }
  }

  /** Runs the app as run() does until the condition holds; fails after ten seconds. */
  boolean runUntil(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      // The condition is checked after a full run and before the time check, so a condition that
      // holds right at the deadline still passes; the 20 ms sleep lets worker threads make
      // progress.
      run();
      if (condition.call()) {
        return true;
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("the app did not get there in ten seconds");
      }
      Thread.sleep(20);
    }
  }

  @SuppressWarnings("unchecked")
  private void deliver(Intent intent) {
    try {
      // The target class comes from the intent's component; a class that cannot be found fails
      // with AssertionError.
      Class<?> service = Class.forName(intent.getComponent().getClassName());
      if (service == AudioService.class) {
        // Both app services always go to the controller built in the constructor, so their state
        // persists across commands.
        audio.withIntent(intent).startCommand(0, ++startId);
      } else if (service == AudioCacheService.class) {
        cache.withIntent(intent).startCommand(0, ++startId);
      } else {
        // Keeping one instance per class means a later intent, such as a cancel, reaches the
        // instance that is already working. onStartCommand only queues work for the
        // IntentService's thread, so deliver returns before that work ends and callers poll with
        // runUntil.
        IntentService worker = workers.get(service);
        if (worker == null) {
          worker = Robolectric.buildIntentService((Class<IntentService>) service, intent).create().get();
          workers.put(service, worker);
        }
        worker.onStartCommand(intent, 0, ++startId);
      }
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }
}
