/*
 * Drives the playlist manager IntentServices of screens Audio593818, Audio594339, Audio594341 and
 * Audio594344 with the action intents the screens send. It checks their local broadcasts, the
 * playlists they hold and the files they write to the app's files directory. send runs one intent
 * synchronously and then idles the main looper, because LocalBroadcastManager delivers there and
 * the receiver from listen would otherwise not have the answer yet. Playlists go in and come out
 * through the managers' static accessors, so a test seeds a skeleton, sends an intent and inspects
 * what the manager now holds.
 */
package com.renteNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.renteNix.stubs.MediaServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The playlist managers, driven by the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  private static MediaServer server;
  /**
   * Every matching broadcast in arrival order; last() reads the newest, so an assertion must
   * follow the send whose answer it checks.
   */
  private final List<Intent> broadcasts = new ArrayList<Intent>();
  private Application app;

  @BeforeClass
  public static void startServer() throws Exception {
    server = MediaServer.start();
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  @Before
  public void listen() {
    app = RuntimeEnvironment.getApplication();
    IntentFilter filter = new IntentFilter();
    // One filter takes all 20 actions, five per screen, so answers from any manager land in the
    // same list.
    for (String screen : new String[] {"593818", "594339", "594341", "594344"}) {
      for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
        filter.addAction("com.renteNix.Audio" + screen + ".PlaylistManager.broadcast." + b);
      }
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
  }

  private <T extends IntentService> T send(Class<T> manager, String screen, String action, Intent extras) {
    // Actions follow com.renteNix.Audio<screen>.PlaylistManager.action.<ACTION>, while the extra
    // keys in this class carry no screen; null extras send a bare action.
    Intent intent = new Intent("com.renteNix.Audio" + screen + ".PlaylistManager.action." + action, null, app, manager);
    if (extras != null) {
      intent.putExtras(extras);
    }
    // handleIntent runs onHandleIntent on the test thread, so the work is done when it returns;
    // only broadcast delivery is left for the idle below.
    T service = Robolectric.buildIntentService(manager, intent).create().handleIntent().get();
    shadowOf(Looper.getMainLooper()).idle();
    return service;
  }

  private Intent expandExtras(String screen, String filename) throws Exception {
    Intent extras = new Intent();
    String[] keys = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
    String[] arrays = {"files", "titles", "descriptions", "types"};
    for (int i = 0; i < keys.length; i++) {
      // Array ids are found by reflection, e.g. screen 594339 with key FILES reads
      // R.array.Audio594339_track_files; a missing array makes getField throw and the test errors.
      extras.putExtra("com.renteNix.PlaylistManager.extra." + keys[i] + "_RES_ID",
          R.array.class.getField("Audio" + screen + "_track_" + arrays[i]).getInt(null));
    }
    extras.putExtra("com.renteNix.PlaylistManager.extra.FILENAME", filename);
    // Makes the manager save to FILENAME once expansion ends, which is what creates the files the
    // first test looks for.
    extras.putExtra("com.renteNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    return extras;
  }

  private static Playlist skeleton(String id) {
    // A playlist holding only an id and no tracks, the starting point that EXPAND fills in.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
    expander.playlistId = id;
    return expander.build();
  }

  private Intent last() {
    return broadcasts.get(broadcasts.size() - 1);
  }

  private static String uris(Playlist playlist) {
    // Renders each track as title=uri separated by spaces so whole playlists compare as one
    // string; an asset track shows its bare name, as in Tone A4=tone_a.wav.
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < playlist.size(); i++) {
      text.append(playlist.getItem(i).title).append('=').append(playlist.getUri(i)).append(' ');
    }
    return text.toString().trim();
  }

  private static final String EXPANDED = "Tone A4=tone_a.wav Tone C5=http://localhost:8765/tone_b.wav"
      + " Live tone=http://localhost:8765/live Tone E5=http://localhost:8765/tone_c.wav"
      + " Tone G5=http://localhost:8765/tone_d.wav";

  @Test
  public void eachManagerExpandsItsScreensArraysReplacingTheM3uByItsTracksAndSavesThem() throws Exception {
    // Audio593818 keeps the playlist under expansion as its pending playlist, the other three as
    // their current one, so each is seeded and read through its own accessor.
    Audio593818_PlaylistManager.setPendingPlaylist(skeleton("a"));
    send(Audio593818_PlaylistManager.class, "593818", "EXPAND", expandExtras("593818", "a.json"));
    assertEquals(EXPANDED, uris(Audio593818_PlaylistManager.getPendingPlaylist()));

    Audio594339_PlaylistManager.setCurrentPlaylist(skeleton("b"));
    send(Audio594339_PlaylistManager.class, "594339", "EXPAND", expandExtras("594339", "b.json"));
    assertEquals(EXPANDED, uris(Audio594339_PlaylistManager.getCurrentPlaylist()));

    Audio594341_PlaylistManager.setCurrentPlaylist(skeleton("c"));
    send(Audio594341_PlaylistManager.class, "594341", "EXPAND", expandExtras("594341", "c.json"));
    assertEquals(EXPANDED, uris(Audio594341_PlaylistManager.getCurrentPlaylist()));

    Audio594344_PlaylistManager.setCurrentPlaylist(skeleton("d"));
    send(Audio594344_PlaylistManager.class, "594344", "EXPAND", expandExtras("594344", "d.json"));
    assertEquals(EXPANDED, uris(Audio594344_PlaylistManager.getCurrentPlaylist()));

    // The entry at index 2 must be typed LIVE, not merely carry the /live URI.
    assertEquals(AudioItem.SourceType.LIVE, Audio594344_PlaylistManager.getCurrentPlaylist().getItem(2).sourceType);
    // Audio594344 was sent last, so its save is the newest broadcast.
    assertEquals("com.renteNix.Audio594344.PlaylistManager.broadcast.PLAYLIST_SAVED", last().getAction());
    for (String name : new String[] {"a.json", "b.json", "c.json", "d.json"}) {
      assertTrue(name, new File(app.getFilesDir(), name).isFile());
    }
    assertEquals(PlaylistStatus.SAVED, Audio594341_PlaylistManager.readStatus(app));
  }

  @Test
  public void aSavedPlaylistLoadsBackTheSame() throws Exception {
    Audio594341_PlaylistManager.setCurrentPlaylist(skeleton("c"));
    send(Audio594341_PlaylistManager.class, "594341", "EXPAND", expandExtras("594341", "c.json"));
    Playlist expanded = Audio594341_PlaylistManager.getCurrentPlaylist();
    // Cleared so that the playlist seen after LOAD can only have come from c.json.
    Audio594341_PlaylistManager.setCurrentPlaylist(null);

    Intent extras = new Intent().putExtra("com.renteNix.PlaylistManager.extra.FILENAME", "c.json");
    send(Audio594341_PlaylistManager.class, "594341", "LOAD", extras);

    assertEquals("com.renteNix.Audio594341.PlaylistManager.broadcast.PLAYLIST_LOADED", last().getAction());
    assertEquals("c", last().getStringExtra("com.renteNix.PlaylistManager.extra.PLAYLIST_ID"));
    Playlist loaded = Audio594341_PlaylistManager.getCurrentPlaylist();
    assertEquals(uris(expanded), uris(loaded));
    assertTrue(loaded.matches(expanded));
  }

  @Test
  public void aLoadAnswersStaleForAnOldFileAndNotFoundForAMissingOne() throws Exception {
    File old = new File(app.getFilesDir(), "old.json");
    Audio594344_PlaylistManager.setCurrentPlaylist(skeleton("d"));
    send(Audio594344_PlaylistManager.class, "594344", "SAVE",
        new Intent().putExtra("com.renteNix.PlaylistManager.extra.FILENAME", "old.json"));
    // Sets the file two days back, 172800000 ms computed in long arithmetic through 2L; a load of
    // it must then answer STALE.
    assertTrue(old.setLastModified(System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000));

    send(Audio594344_PlaylistManager.class, "594344", "LOAD",
        new Intent().putExtra("com.renteNix.PlaylistManager.extra.FILENAME", "old.json"));
    assertEquals("com.renteNix.Audio594344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", last().getAction());
    assertEquals("STALE", last().getStringExtra("com.renteNix.PlaylistManager.extra.STATUS"));

    // Sent to a different manager with a file name that was never written, so the status is
    // NOT_FOUND.
    send(Audio594339_PlaylistManager.class, "594339", "LOAD",
        new Intent().putExtra("com.renteNix.PlaylistManager.extra.FILENAME", "missing.json"));
    assertEquals("com.renteNix.Audio594339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", last().getAction());
    assertEquals("NOT_FOUND", last().getStringExtra("com.renteNix.PlaylistManager.extra.STATUS"));
  }

  @Test
  public void aLoadOfAnUnreadableFileAnswersErrorLoading() throws Exception {
    // "{}" is valid JSON but no playlist; each of the three managers must answer ERROR_LOADING,
    // and the same extras are reused on every send.
    java.nio.file.Files.write(new File(app.getFilesDir(), "bad.json").toPath(), "{}".getBytes("UTF-8"));
    Intent extras = new Intent().putExtra("com.renteNix.PlaylistManager.extra.FILENAME", "bad.json");
    for (String screen : new String[] {"594339", "594341", "594344"}) {
      // asSubclass lets the class loaded by name meet the IntentService bound of send.
      send(Class.forName("com.renteNix.Audio" + screen + "_PlaylistManager").asSubclass(IntentService.class),
          screen, "LOAD", extras);
      assertEquals("com.renteNix.Audio" + screen + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", last().getAction());
      assertEquals(screen, "ERROR_LOADING", last().getStringExtra("com.renteNix.PlaylistManager.extra.STATUS"));
    }
    // After the failed loads no load or expansion may still be marked as running.
    assertFalse(Audio594339_PlaylistManager.isLoadingOrExpanding(app));
  }

  @Test
  public void cancelAnswersTheCancelledStatus() throws Exception {
    Audio593818_PlaylistManager.setPendingPlaylist(skeleton("a"));
    Intent cancel = new Intent("com.renteNix.Audio593818.PlaylistManager.action.CANCEL", null, app,
        Audio593818_PlaylistManager.class);
    // Built without handleIntent so the two intents can be delivered by hand in a chosen order.
    Audio593818_PlaylistManager manager = Robolectric.buildIntentService(Audio593818_PlaylistManager.class, cancel)
        .create().get();
    // CANCEL goes through onStartCommand before EXPAND reaches onHandleIntent, so the cancel is
    // already recorded when expansion starts; EXPAND must end in an ERROR broadcast carrying
    // CANCELLED_EXPANDING, the same status the manager then stores.
    manager.onStartCommand(cancel, 0, 1);

    Intent expand = new Intent("com.renteNix.Audio593818.PlaylistManager.action.EXPAND", null, app,
        Audio593818_PlaylistManager.class).putExtras(expandExtras("593818", "a.json"));
    manager.onHandleIntent(expand);
    shadowOf(Looper.getMainLooper()).idle();

    assertNotNull(last());
    assertEquals("com.renteNix.Audio593818.PlaylistManager.broadcast.ERROR", last().getAction());
    assertEquals("CANCELLED_EXPANDING", last().getStringExtra("com.renteNix.PlaylistManager.extra.STATUS"));
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio593818_PlaylistManager.getStatus(app));
  }
}
