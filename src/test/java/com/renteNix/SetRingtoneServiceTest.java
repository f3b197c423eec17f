/*
 * Runs SetRingtoneService synchronously for each ringtone type and checks its results: a copied
 * audio file registered in the media store that Device installs, the matching IS_ flag on its row,
 * the system default URI for that type, and one local broadcast per request. The receiver keeps
 * only the last dot-separated part of each action, so a run reads as a list such as [RINGTONE_SET,
 * ERROR].
 */
package com.renteNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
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

/** SetRingtoneService, started with the intent the screens send. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
  private static MediaServer server;
  private final List<String> broadcasts = new ArrayList<String>();
  private Application app;

  @BeforeClass
  public static void startServer() throws Exception {
    server = MediaServer.start();
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  private Device.MediaStoreStandIn mediaStore;

  @Before
  public void listen() {
    app = RuntimeEnvironment.getApplication();
    // Installed before each test so the service's inserts land in rows the test reads back in
    // insert order.
    mediaStore = Device.installMediaStore();
    IntentFilter filter = new IntentFilter("com.renteNix.SetRingtoneService.RINGTONE_SET");
    filter.addAction("com.renteNix.SetRingtoneService.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Cuts com.renteNix.SetRingtoneService.RINGTONE_SET down to RINGTONE_SET.
        broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
      }
    }, filter);
  }

  private void setAs(AudioItem item, int type) {
    Intent intent = new Intent(app, SetRingtoneService.class)
        .putExtra("com.renteNix.SetRingtoneService.AUDIO_ITEM", item)
        .putExtra("com.renteNix.SetRingtoneService.AUDIO_FOLDER", (String) null)
        .putExtra("com.renteNix.SetRingtoneService.RINGTONE_TYPE", type);
    Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
    // Delivers the broadcast posted on the main looper, so broadcasts is current when setAs
    // returns.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void eachTypeMakesTheCopiedTrackTheDefaultOfThatType() {
    AudioItem http = new AudioItem("http://localhost:8765/tone_b.wav", "Tone C5", null, AudioItem.SourceType.HTTP);
    AudioItem asset = new AudioItem("tone_a.wav", "Tone A4", null, AudioItem.SourceType.ASSET);
    int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
        MediaStore.Audio.AudioColumns.IS_ALARM};
    for (int i = 0; i < types.length; i++) {
      // Ringtone and notification copy the HTTP track, the alarm copies the asset; both must
      // produce an 8044-byte file.
      setAs(i == 2 ? asset : http, types[i]);
      ContentValues row = mediaStore.rows.get(i);
      assertEquals(8044, new File(row.getAsString(MediaStore.MediaColumns.DATA)).length());
      assertTrue(row.getAsBoolean(flags[i]));
      Uri defaultUri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
      // Request i creates row i, and the default URI of its type must end in i + 1, so the first
      // ringtone points at id 1.
      assertEquals(String.valueOf(i + 1), defaultUri.getLastPathSegment());
    }
    assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", broadcasts.toString());
  }

  @Test
  public void aSourceThatCannotBeReadEndsInErrorAndLeavesTheDefault() {
    // missing.wav cannot be read, so only ERROR is broadcast and the alarm default stays unset.
    setAs(new AudioItem("http://localhost:8765/missing.wav", "Missing", null, AudioItem.SourceType.HTTP),
        RingtoneManager.TYPE_ALARM);
    assertEquals("[ERROR]", broadcasts.toString());
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
  }
}
