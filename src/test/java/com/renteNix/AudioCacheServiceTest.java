/*
 * Checks the cache service end to end against a MediaServer on loopback port 8765 that is shared
 * by the whole class. Each test binds a fresh AudioCacheService and listens for its local
 * broadcasts, recording only the last word of each action. Robolectric only queues the services
 * the app starts, so runStartedServices plays the system and runs the queued FileDownloader,
 * AudioCacheSaver and AudioCacheLoader intents in order. waitFor polls where the work finishes on
 * another thread. setUp must register the cache name before bind, because bind selects that cache.
 */
package com.renteNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.renteNix.stubs.MediaServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** AudioCacheService and its helper services, through the service's intents and binder. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * The tests expect this file to arrive as 8044 bytes.
   */
  private static final String TONE = "http://localhost:8765/tone_b.wav";
  private static MediaServer server;
  private final List<String> broadcasts = new ArrayList<String>();
  private Application app;
  private ServiceController<AudioCacheService> controller;
  private AudioCacheService cache;

  @BeforeClass
  public static void startServer() throws Exception {
    server = MediaServer.start();
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // "com.renteNix.AudioCache.broadcast.DOWNLOADED" is recorded as "DOWNLOADED", so the
      // assertions compare lists such as "[DOWNLOADED, DELETED]".
      broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
    }
  };

  @After
  public void tearDown() {
    // The service is destroyed before the receiver goes away, so broadcasts sent during
    // destruction are still received, but none reaches a later test.
    controller.destroy();
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
  }

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    IntentFilter filter = new IntentFilter();
    for (String b : new String[] {"DOWNLOADED", "DELETED", "ERROR"}) {
      filter.addAction("com.renteNix.AudioCache.broadcast." + b);
    }
    // A filter must list every category an intent carries, so this lets broadcasts that carry the
    // default category match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    AudioCacheService.registerCache("audio_cache.dat", null);
    cache = bind();
  }

  private AudioCacheService bind() {
    Intent bind = new Intent("com.renteNix.AudioCache.action.START", null, app, AudioCacheService.class);
    controller = Robolectric.buildService(AudioCacheService.class, bind).create();
    // The binder holds the service behind serviceRef, and get() gives the running instance that
    // the tests call directly.
    AudioCacheService service = (AudioCacheService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
    service.selectCache("audio_cache.dat");
    // Binding can start helper services such as the loader; they run here, and their broadcasts
    // are then cleared so each test sees only its own.
    runStartedServices();
    broadcasts.clear();
    return service;
  }

  /** The system's part: runs the helper services that were started, in order. */
  private void runStartedServices() {
    Intent intent;
    // Services started while an intent is handled join the same queue and run in later rounds; the
    // loop ends only when the queue is empty. Names of other classes are taken off the queue and
    // skipped.
    while ((intent = nextStarted()) != null) {
      String name = intent.getComponent().getClassName();
      if (name.equals(FileDownloader.class.getName())) {
        Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
      } else if (name.equals(AudioCacheSaver.class.getName())) {
        Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().handleIntent();
      } else if (name.equals(AudioCacheLoader.class.getName())) {
        Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().handleIntent();
      }
    }
  }

  private Intent nextStarted() {
    // Idling first lets posted work start its services before the queue is read.
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(app).getNextStartedService();
  }

  private void download(String uri, PendingIntent autoplay) {
    Intent intent = new Intent("com.renteNix.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
        .putExtra("com.renteNix.extra.FROM_URI", uri);
    if (autoplay != null) {
      intent.putExtra("com.renteNix.extra.AUTOPLAY", true).putExtra("com.renteNix.extra.AUTOPLAY_INTENT", autoplay);
    }
    controller.withIntent(intent).startCommand(0, 1);
  }

  /** Lets the main looper run until the key's entry has the status, ten seconds at most. */
  private void waitFor(CacheItem.Status status, String key) {
    // Ten seconds at 20 ms a round is about 500 checks; the final assert reports the status
    // actually reached.
    long end = System.currentTimeMillis() + 10000;
    while (cache.getCacheItem(key).status != status && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    assertEquals(status, cache.getCacheItem(key).status);
  }

  @Test
  public void aDownloadStoresTheFileAndTheMapKeepsItThroughSaveAndLoad() {
    download(TONE, null);
    // The download puts the service in the foreground before any helper has run; after the run the
    // foreground is stopped again.
    assertTrue(shadowOf(controller.get()).getLastForegroundNotification() != null);
    runStartedServices();

    File file = new File(cache.getItemFilePath(TONE));
    assertEquals(8044, file.length());
    assertEquals("[DOWNLOADED]", broadcasts.toString());
    assertTrue(shadowOf(controller.get()).isForegroundStopped());
    assertEquals(file.getPath(), cache.getFilePath(cache.getCacheItem(TONE).fileName));

    // a new service, with nothing in memory, reads the saved map back
    controller.destroy();
    // Running the services started by the destroy lets a save complete before the new service
    // loads the map.
    runStartedServices();
    AudioCacheService.registerCache("audio_cache.dat", null);
    AudioCacheService reloaded = bind();
    assertTrue(reloaded.isCached(TONE));
    // A plain download leaves the entry pinned, and that survives the reload.
    assertTrue(reloaded.getCacheItem(TONE).pinned);
    assertEquals(file.getPath(), reloaded.getItemFilePath(TONE));
  }

  @Test
  public void aDownloadWithAutoplayFiresThePlayIntent() {
    Intent play = new Intent("com.renteNix.audio.action.PLAY", null, app, AudioService.class)
        .putExtra("com.renteNix.extra.TRACK_INDEX", 1);
    download(TONE, PendingIntent.getService(app, 3, play, 0));
    // Only the downloader runs here, so the next started intent has to be the autoplay
    // PendingIntent fired at AudioService.
    Robolectric.buildIntentService(FileDownloader.class, nextStarted()).create().handleIntent();

    Intent fired = nextStarted();
    assertEquals("com.renteNix.audio.action.PLAY", fired.getAction());
    assertEquals(1, fired.getIntExtra("com.renteNix.extra.TRACK_INDEX", -1));
  }

  @Test
  public void cancelStopsARunningDownload() {
    // A path whose download is still running when it is cancelled.
    String live = "http://localhost:8765/live";
    download(live, null);
    // One downloader instance gets both intents through onStartCommand, which queues work for the
    // IntentService's worker thread, so the cancel reaches the instance that runs the download and
    // waitFor has to poll.
    FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
    downloader.onStartCommand(nextStarted(), 0, 1);
    waitFor(CacheItem.Status.DOWNLOADING, live);

    cache.cancelDownload(live);
    // The cancel starts the downloader again, and that intent arrives with start id 2.
    downloader.onStartCommand(nextStarted(), 0, 2);
    waitFor(CacheItem.Status.CANCELLED, live);

    assertFalse(new File(cache.getItemFilePath(live)).exists());
    // Neither the final file nor its ".part" companion may remain after a cancel.
    assertFalse(new File(cache.getItemFilePath(live) + ".part").exists());
  }

  @Test
  public void deleteRemovesTheDownloadedFile() {
    download(TONE, null);
    runStartedServices();
    File file = new File(cache.getItemFilePath(TONE));
    assertTrue(file.exists());

    controller.withIntent(new Intent("com.renteNix.AudioCache.action.DELETE", null, app, AudioCacheService.class)
        .putExtra("com.renteNix.extra.FROM_URI", TONE)).startCommand(0, 2);
    waitFor(CacheItem.Status.NONE, TONE);

    assertFalse(file.exists());
    assertFalse(cache.isCached(TONE));
    assertEquals("[DOWNLOADED, DELETED]", broadcasts.toString());
  }

  @Test
  public void aDeleteThatEndsAfterTheServiceIsDestroyedStillClearsTheEntry() {
    download(TONE, null);
    runStartedServices();
    File file = new File(cache.getItemFilePath(TONE));
    // A true result means the delete began; the service is then destroyed mid-delete, and the
    // entry must still reach NONE in the freshly bound service.
    assertTrue(cache.deleteCachedFile(TONE));
    controller.destroy();
    cache = bind();
    waitFor(CacheItem.Status.NONE, TONE);

    assertFalse(file.exists());
    assertFalse(cache.isCached(TONE));
  }

  @Test
  public void anHtmlAnswerIsRefusedWithError() {
    // The server's status page is HTML, and the cache refuses it as a download.
    String page = "http://localhost:8765/7.html";
    download(page, null);
    runStartedServices();

    assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(page).status);
    assertEquals("[ERROR]", broadcasts.toString());
    assertFalse(new File(cache.getItemFilePath(page)).exists());
  }

  @Test
  public void withoutANetworkNoDownloadStartsAndNoNotificationStays() {
    ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no active network info the device counts as offline.
    shadowOf(manager).setActiveNetworkInfo(null);
    download(TONE, null);

    // Nothing was queued, no foreground notification is left, and the entry never left NONE.
    assertNull(nextStarted());
    assertNull(shadowOf(controller.get()).getLastForegroundNotification());
    assertEquals(CacheItem.Status.NONE, cache.getCacheItem(TONE).status);
  }
}
