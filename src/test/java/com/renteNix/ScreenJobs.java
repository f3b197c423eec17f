/*
 * Shared test body for every screen. A concrete subclass names one screen class and how to read
 * its playlist manager's status, and these tests run that screen through clicks, options-menu
 * items and context-menu items. They check the AudioService, the cache, the media store and the
 * views. A fresh Device launches the screen before each test and is stopped after it, so no
 * playback or download carries into the next test. Most actions are followed by device.run or
 * device.runUntil before asserting, since the work they start finishes asynchronously.
 */
package com.renteNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/**
 * The jobs of a screen, driven by clicks, menu items and context-menu items on the started screen;
 * each screen's test runs them through that screen's own code.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenJobs<T extends Activity> {
  private Device device;
  private ActivityController<T> controller;
  private T screen;

  abstract Class<T> screenClass();

  /** The status its playlist manager keeps. */
  abstract PlaylistStatus managerStatus(Context context);

  /** A track info field of the screen. */
  private Object field(String name) throws Exception {
    // getDeclaredField finds only fields declared on screenClass itself, not inherited ones;
    // setAccessible lets private ones be read.
    java.lang.reflect.Field field = screenClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(screen);
  }

  private boolean showingTrackInfo() throws Exception {
    // The cast unboxes, so a missing or null field fails the test right here.
    return (Boolean) field("showingTrackInfo");
  }

  @Before
  public void launch() throws Exception {
    device = new Device();
    controller = device.launch(screenClass());
    screen = controller.get();
  }

  @After
  public void tearDown() {
    device.stop();
  }

  private AudioService service() {
    return device.audio.get();
  }

  private void playRow(int row) throws Exception {
    device.row(screen, row).performClick();
    // Row clicks start playback asynchronously; the wait makes service() report the new track.
    device.runUntil(() -> service().isPlaying());
  }

  @Test
  public void itStartsAsALauncherEntryAndShowsItsTitledPlaylist() {
    // The title must insert a space after Audio, e.g. Audio594339 is titled "Audio 594339".
    assertEquals(screenClass().getSimpleName().replace("Audio", "Audio "), screen.getTitle().toString());
    assertEquals("Tone A4 | Tone C5 | Live tone | Tone E5 | Tone G5", device.rowTitles(screen));
  }

  @Test
  public void tappingATrackPlaysItAndThePlayerBarFollows() throws Exception {
    playRow(1);
    assertEquals("Tone C5", service().getCurrentItem().title);
    assertEquals("Tone C5", Device.text(screen, R.id.track_title));
    // The row-1 track lasts three seconds, shown as 0:03 and as a seekbar maximum of 3000, so the
    // bar counts milliseconds.
    assertEquals("0:03", Device.text(screen, R.id.time_total));
    assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void thePlayerBarControlsDriveTheService() throws Exception {
    screen.findViewById(R.id.play).performClick();
    device.runUntil(() -> service().isPlaying());
    assertEquals("Tone A4", service().getNowPlayingText());
    screen.findViewById(R.id.pause).performClick();
    device.run();
    assertTrue(service().isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    screen.findViewById(R.id.next).performClick();
    device.runUntil(() -> service().isPlaying());
    assertEquals("Tone C5", service().getNowPlayingText());
    screen.findViewById(R.id.prev).performClick();
    device.runUntil(() -> service().isPlaying());
    assertEquals("Tone A4", service().getNowPlayingText());

    SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
    // Calls the listener directly with fromUser true, as a drag would; 1500 ms then shows as 0:01,
    // whole seconds only.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
    device.run();
    assertEquals(1500, service().getPosition());
    assertEquals("0:01", Device.text(screen, R.id.time_current));

    screen.findViewById(R.id.indicator_shuffle).performClick();
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
    // The mode is also persisted, under PLAYLIST_MODE in the preferences device.modes returns.
    assertEquals("SHUFFLE", device.modes().getString("PLAYLIST_MODE", null));
    screen.findViewById(R.id.indicator_repeat).performClick();
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
  }

  @Test
  public void theOptionsMenuSharesRefreshesStopsAndSetsTheModes() throws Exception {
    playRow(1);
    assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
    Intent share = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Listening to Tone C5 http://localhost:8765/tone_b.wav", share.getStringExtra(Intent.EXTRA_TEXT));

    MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    // Called directly instead of through clickMenuItem so the same MenuItem can be checked for its
    // action view, set while refreshing and removed once the refresh ends.
    screen.onOptionsItemSelected(refresh);
    assertNotNull(MenuItemCompat.getActionView(refresh));
    device.run();
    device.runUntil(() -> MenuItemCompat.getActionView(refresh) == null);
    assertNull(MenuItemCompat.getActionView(refresh));
    // A finished refresh leaves the manager's status at SAVED.
    assertEquals(PlaylistStatus.SAVED, managerStatus(screen));

    shadowOf(screen).clickMenuItem(R.id.stop);
    device.run();
    assertTrue(service().isStopped());

    shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
    assertEquals("SHUFFLE", device.modes().getString("PLAYLIST_MODE", null));
    shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
    assertEquals("SEQUENTIAL", device.modes().getString("PLAYLIST_MODE", null));
    shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
    shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
    shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
    assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
    assertEquals("OFF", device.modes().getString("REPEAT_MODE", null));

    shadowOf(screen).clickMenuItem(R.id.goto_current_track);
    // After stop there is no current track, so this entry only shows the no_current_track toast.
    assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void trackInfoShowsAStreamsStatusAndAFilesInfo() throws Exception {
    // The middle argument of contextItem matches the row whose track is asserted afterwards; row 2
    // is the live stream, whose info carries its status and the stream's description.
    screen.onContextItemSelected(device.contextItem(screen, 2, 6));
    device.runUntil(() -> showingTrackInfo());
    assertTrue(((String) field("trackInfoShoutcast")).startsWith("Status: online"));
    assertTrue(((String) field("trackInfoTitle")).endsWith("Live tone 440 Hz"));
    Dialog info = ShadowDialog.getLatestDialog();
    assertTrue(info.isShowing());
    info.cancel();
    device.run();
    // Cancelling the dialog must clear showingTrackInfo.
    assertFalse(showingTrackInfo());

    screen.onContextItemSelected(device.contextItem(screen, 0, 6));
    device.runUntil(() -> showingTrackInfo());
    assertEquals("Tone A4", field("trackInfoTitle"));
    assertEquals("A short tone from the assets", field("trackInfoDescription"));
  }

  @Test
  public void aTrackIsSetAsRingtoneAfterTheWriteSettingsAndStoragePermissions() throws Exception {
    // Starts without the write settings permission, so the first request passes through the
    // explaining dialog and the system settings screen.
    device.denyWriteSettings();
    screen.onContextItemSelected(device.contextItem(screen, 1, 1));
    AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
    ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    device.run();
    Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
    // The settings screen is opened for this app's package URI.
    assertEquals("package:com.renteNix", settings.getDataString());

    device.allowWriteSettings();
    // Returning from settings with the permission now held leads to a storage permission request
    // with code 1, answered below as granted.
    shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
    shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_GRANTED});
    // The copy runs asynchronously; the wait ends once a default ringtone URI exists, and the
    // first media store row then holds the copied track.
    device.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);
    assertEquals("Tone C5", device.mediaStore.rows.get(0).getAsString("title"));

    // with the permissions held, notification and alarm go straight through
    screen.onContextItemSelected(device.contextItem(screen, 0, 2));
    screen.onContextItemSelected(device.contextItem(screen, 3, 3));
    // Only the alarm, requested last, is waited for; the notification requested before it is
    // checked afterwards.
    device.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
  }

  @Test
  public void shareFromTheTrackMenuSendsItsText() throws Exception {
    screen.onContextItemSelected(device.contextItem(screen, 3, 4));
    Intent share = shadowOf(screen).getNextStartedActivity();
    assertEquals("Listening to Tone E5 http://localhost:8765/tone_c.wav", share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void theCacheEntriesDownloadPlayCancelAndDelete() throws Exception {
    String uri = "http://localhost:8765/tone_b.wav";
    // The download runs in the background until the cache reports the uri cached, and then its
    // file must exist; the entry after it deletes the file again.
    screen.onContextItemSelected(device.contextItem(screen, 1, 12));
    device.runUntil(() -> device.cache.get().isCached(uri));
    File file = new File(device.cache.get().getItemFilePath(uri));
    assertTrue(file.exists());

    screen.onContextItemSelected(device.contextItem(screen, 1, 19));
    device.runUntil(() -> !device.cache.get().isCached(uri));
    assertFalse(file.exists());

    screen.onContextItemSelected(device.contextItem(screen, 3, 11));
    device.runUntil(() -> service().isPlaying());
    assertEquals("Tone E5", service().getNowPlayingText());

    String live = "http://localhost:8765/live";
    // Started straight through the cache, and the cancel goes out only once the item reports
    // DOWNLOADING, so menuItem(13, 2) has a running download to cancel.
    device.cache.get().download(live);
    device.runUntil(() -> device.cache.get().getCacheItem(live).status == CacheItem.Status.DOWNLOADING);
    screen.onContextItemSelected(device.menuItem(13, 2));
    device.runUntil(() -> device.cache.get().getCacheItem(live).status == CacheItem.Status.CANCELLED);
  }

  @Test
  public void thePlayerEntriesPausePlayStopAndReset() throws Exception {
    playRow(3);
    // These entries act on the track playing from row 3: pause, play again, reset to position 0
    // and stop, before row 4's entry starts Tone G5.
    screen.onContextItemSelected(device.contextItem(screen, 3, 16));
    device.run();
    assertTrue(service().isPaused());
    screen.onContextItemSelected(device.contextItem(screen, 3, 15));
    device.runUntil(() -> service().isPlaying());
    screen.onContextItemSelected(device.contextItem(screen, 3, 18));
    device.run();
    assertEquals(0, service().getPosition());
    screen.onContextItemSelected(device.contextItem(screen, 3, 17));
    device.run();
    assertTrue(service().isStopped());
    screen.onContextItemSelected(device.contextItem(screen, 4, 14));
    device.runUntil(() -> service().isPlaying());
    assertEquals("Tone G5", service().getNowPlayingText());
  }

  @Test
  public void theTimeBlinksWhilePausedAndStaysShownWhilePlaying() throws Exception {
    playRow(1);
    View time = screen.findViewById(R.id.time_current);
    for (int tick = 0; tick < 3; tick++) {
      // Three 300 ms steps while playing must all leave the time visible; after pause, three steps
      // must hide it at least once, and |= keeps any hidden sample.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
      assertEquals(View.VISIBLE, time.getVisibility());
    }
    screen.findViewById(R.id.pause).performClick();
    device.run();
    boolean hidden = false;
    for (int tick = 0; tick < 3; tick++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
      hidden |= time.getVisibility() == View.INVISIBLE;
    }
    assertTrue(hidden);
  }

  @Test
  public void theStateIsKeptAcrossRotation() throws Exception {
    playRow(4);
    // recreate builds a new screen instance, so screen must be fetched again; the wait lets the
    // new list get its adapter before rows are read.
    controller.recreate();
    screen = controller.get();
    device.runUntil(() -> Device.list(screen).getAdapter() != null);
    assertEquals("Tone A4 | Tone C5 | Live tone | Tone E5 | Tone G5", device.rowTitles(screen));
    assertEquals("Tone G5", Device.text(screen, R.id.track_title));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
  }
}
