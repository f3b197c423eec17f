/*
 * Drives AudioService through command intents and its binder. ShadowMediaPlayer reports each
 * source as a one-second track, and every local broadcast becomes a string in events: the state
 * extra, else the now-playing text, else "ERROR". setUp builds a three-entry playlist (an asset,
 * an http file and a live path) and sets it on the bound service. send delivers a command and
 * idles the main looper, so events holds everything that command caused. Completion is reached by
 * advancing the looper clock past the track's length.
 */
package com.renteNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService, driven by its intents and its binder as the screens use them. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  private final List<String> events = new ArrayList<String>();
  private Application app;
  private ServiceController<AudioService> controller;
  private AudioService service;
  private Playlist playlist;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // the host's part: a device that decodes every source as a one-second track
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    IntentFilter filter = new IntentFilter();
    for (String b : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
      filter.addAction("com.renteNix.broadcast." + b);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // The state extra is checked first and the now-playing text second; an error broadcast
        // carries neither, so it is recorded as "ERROR".
        String extra = intent.getStringExtra("com.renteNix.extra.STATE");
        if (extra == null) {
          extra = intent.getStringExtra("com.renteNix.extra.NOW_PLAYING_TEXT");
        }
        if (extra == null) {
          extra = "ERROR";
        }
        events.add(extra);
      }
    }, filter);
    Intent bind = new Intent("com.renteNix.audio.action.START", null, app, AudioService.class);
    controller = Robolectric.buildService(AudioService.class, bind).create();
    service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
    // The playlist id and activity class reach the notification, whose content intent the first
    // test checks.
    expander.playlistId = "Audio594339/playlist_1";
    expander.activityClassName = "com.renteNix.Audio594339";
    // The fourth array gives each entry's kind: asset, http or live.
    playlist = expander.withEntries(new String[] {"tone_a.wav", "http://localhost:8765/tone_b.wav", "http://localhost:8765/live"},
        new String[] {"Tone A4", "Tone C5", "Live tone"}, new String[3], new String[] {"asset", "http", "live"}).build();
    service.setPlaylist(playlist);
  }

  private void send(String action, int track) {
    Intent intent = new Intent(action, null, app, AudioService.class);
    // A negative track leaves TRACK_INDEX out of the intent.
    if (track >= 0) {
      intent.putExtra("com.renteNix.extra.TRACK_INDEX", track);
    }
    controller.withIntent(intent).startCommand(0, 1);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void aPlayRequestBroadcastsPreparingThenPlayingAndTheNowPlayingText() {
    send(service.getPlayAction(), 0);
    // The now-playing text is broadcast before the Preparing state.
    assertEquals("[Tone A4, Preparing, Playing]", events.toString());
    assertTrue(service.isPlaying());
    assertEquals("Tone A4", service.getNowPlayingText());
    assertEquals(1000, service.getDuration());
    assertEquals(0, playlist.getCurrentIndex());
    // The foreground notification's content intent reopens the screen named by activityClassName
    // and marks the start with fromNotification.
    Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
    assertEquals("com.renteNix.Audio594339", open.getComponent().getClassName());
    assertTrue(open.getBooleanExtra("fromNotification", false));
  }

  @Test
  public void pauseResumeAndStop() {
    send(service.getPlayAction(), 1);
    send(service.getPauseAction(), -1);
    assertTrue(service.isPaused());
    // Playing the paused track again resumes it: the events show Playing with no second Preparing.
    send(service.getPlayAction(), 1);
    assertTrue(service.isPlaying());
    send(service.getStopAction(), -1);
    assertTrue(service.isStopped());
    // A stopped service reports position -1.
    assertEquals(-1, service.getPosition());
    assertEquals("[Tone C5, Preparing, Playing, Paused, Playing, Stopped]", events.toString());
  }

  @Test
  public void nextAndPreviousMoveThroughThePlaylist() {
    send(service.getPlayAction(), 0);
    send(service.getNextAction(), -1);
    assertEquals("Tone C5", service.getCurrentItem().title);
    send(service.getPreviousAction(), -1);
    // From index 1, the first previous goes to 0 and the second wraps to 2, the live entry, whose
    // duration is -1.
    send(service.getPreviousAction(), -1);
    assertEquals("Live tone", service.getCurrentItem().title);
    assertEquals(-1, service.getDuration());
  }

  private void finishTrack() {
    // 1100 ms passes the one-second track, so exactly one completion fires.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
  }

  @Test
  public void completionAdvancesByTheRepeatMode() {
    // ONE_TRACK replays index 1, ALL_TRACKS wraps from the last index 2 back to 0, and OFF
    // advances from 0 to 1 but stops after the last track.
    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    send(service.getPlayAction(), 1);
    finishTrack();
    assertEquals(1, playlist.getCurrentIndex());
    assertTrue(service.isPlaying());

    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    send(service.getPlayAction(), 2);
    finishTrack();
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(service.isPlaying());

    service.setRepeatMode(Playlist.RepeatMode.OFF);
    finishTrack();
    assertEquals(1, playlist.getCurrentIndex());
    send(service.getPlayAction(), 2);
    finishTrack();
    assertTrue(service.isStopped());
  }

  @Test
  public void aPlayRequestForAnotherPlaylistLoadsItThroughItsManagerThenPlays() throws Exception {
    Audio594341_PlaylistManager.setCurrentPlaylist(playlist);
    // The manager's SAVE writes the playlist to a file, so the later load has something to read.
    Robolectric.buildIntentService(Audio594341_PlaylistManager.class,
        new Intent("com.renteNix.Audio594341.PlaylistManager.action.SAVE")
            .putExtra("com.renteNix.PlaylistManager.extra.FILENAME", "Audio594341_playlist.json")).create().handleIntent();
    // With no playlist set, the play request must load the named playlist first.
    service.setPlaylist(null);

    Intent play = new Intent("com.renteNix.audio.action.PLAY", null, app, AudioService.class)
        .putExtra("com.renteNix.extra.TRACK_INDEX", 1)
        .putExtra("com.renteNix.extra.PLAYLIST_ID", playlist.playlistId)
        .putExtra("com.renteNix.extra.PLAYLIST_MANAGER_PREFIX", Audio594341_PlaylistManager.getActionPrefix())
        .putExtra("com.renteNix.extra.PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(app, 7,
            Audio594341_PlaylistManager.createLoadIntent(app, "Audio594341_playlist.json"), 0));
    controller.withIntent(play).startCommand(0, 1);
    // The service stays stopped until the manager's load finishes.
    assertTrue(service.isStopped());
    // the system runs the manager that the load intent names
    Intent load = shadowOf(app).getNextStartedService();
    Robolectric.buildIntentService(Audio594341_PlaylistManager.class, load).create().handleIntent();
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(service.isPlaying());
    assertEquals("Tone C5", service.getNowPlayingText());
    assertEquals(playlist.playlistId, service.getPlaylist().playlistId);
  }

  @Test
  public void aSourceThatFailsBroadcastsError() {
    // Setting this source's data now throws, so playback goes Preparing, Stopped and then an error
    // broadcast.
    ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/tone_b.wav"), new IOException("gone"));
    send(service.getPlayAction(), 1);
    assertEquals("[Tone C5, Preparing, Stopped, ERROR]", events.toString());
    assertTrue(service.isStopped());
  }
}
