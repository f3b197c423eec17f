package com.renteNix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.renteNix.stubs.MediaServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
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
 * services the app starts and binds, with the media store that sounds are set in.
 */
class Device {
  final Application app = RuntimeEnvironment.getApplication();
  final MediaServer server;
  final ServiceController<AudioService> audio;
  final ServiceController<AudioCacheService> cache;
  final MediaStoreStandIn mediaStore;
  /** The running intent services, one of each class, as the system keeps them. */
  private final Map<Class<?>, IntentService> workers = new HashMap<Class<?>, IntentService>();
  private int startId;

  Device() throws IOException {
    server = MediaServer.start();
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    mediaStore = installMediaStore();
    audio = Robolectric.buildService(AudioService.class).create();
    cache = Robolectric.buildService(AudioCacheService.class).create();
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
    ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
    return mediaStore;
  }

  void stop() {
    server.stop();
  }

  /** Runs the main looper and every service the app started, until none is left. */
  void run() {
    Intent intent;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      intent = shadowOf(app).getNextStartedService();
      if (intent == null) {
        return;
      }
      deliver(intent);
    }
  }

  /** Runs the app as run() does until the condition holds, ten seconds at most. */
  boolean runUntil(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      run();
      if (condition.call() || System.currentTimeMillis() > end) {
        return condition.call();
      }
      Thread.sleep(20);
    }
  }

  @SuppressWarnings("unchecked")
  private void deliver(Intent intent) {
    try {
      Class<?> service = Class.forName(intent.getComponent().getClassName());
      if (service == AudioService.class) {
        audio.withIntent(intent).startCommand(0, ++startId);
      } else if (service == AudioCacheService.class) {
        cache.withIntent(intent).startCommand(0, ++startId);
      } else {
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
